/*
 * Covers two content-package detail tasks: counting a view on the cloud side, and reshaping the
 * package's included-files JSON into the form the detail page reads.
 */
package kd.imsc.cc.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * 内容包详情辅助类
 */
public class NewResourceHelper {

    private static final Log LOGGER = LogFactory.getLog(NewResourceHelper.class);

    private NewResourceHelper() {
    }

    /**
     * 浏览次数 +1，失败只记录日志
     *
     * @param number 内容包编码
     */
    public static void recordBrowseCount(String number) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("pkgNum", number);
        // GcpManager.invoke does not throw, so a failed count is only logged and the page carries
        // on.
        BizOperationResult result = GcpManager.invoke("recordBrowse", params);
        if (!result.getSuccess()) {
            LOGGER.warn("记录浏览次数失败|{}", JSON.toJSONString(result));
        }
    }

    /**
     * 转换包含内容：文件列表统一为 {"files":[...]}，文字描述转为 {当前语言: 描述}，加密标记转为布尔值
     *
     * @param content 云端返回的包含内容（文件数组或带 files 的对象）
     * @return 详情页解析的包含内容
     */
    public static String convertPInfoContent(String content) {
        if (StringUtils.isBlank(content)) {
            return content;
        }
        Object parsed = JSON.parse(content);
        // Accepts either a bare file array or an object holding "files"; an object without "files"
        // gives an empty list.
        JSONArray files = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("files");
        if (files == null) {
            files = new JSONArray();
        }
        for (int i = 0; i < files.size(); i++) {
            JSONObject file = files.getJSONObject(i);
            Object description = file.get("description");
            if (description instanceof String) {
                // A plain-text description becomes a one-entry map keyed by the current language's
                // name; a description that is already an object is left as it is.
                file.put("description", Collections.singletonMap(Lang.get().name(), description));
            }
            // The flag is always written back as a boolean, and a missing flag becomes false.
            file.put("dataencrypt", file.getBooleanValue("dataencrypt"));
        }
        JSONObject result = new JSONObject();
        result.put("files", files);
        return result.toJSONString();
    }
}
