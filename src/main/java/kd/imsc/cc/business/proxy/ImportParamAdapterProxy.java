/*
 * Builds and opens an import page for a business object. createFormShowParamForImport checks the
 * object's metadata and fills the page parameters. specialFormParameters adds extra entries from a
 * JSON text. openFormView shows the page and returns its page id. The later calls take the
 * parameter object built by the first, so they run in that order.
 */
package kd.imsc.cc.business.proxy;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.imsc.cc.common.constants.ImportConstant;
import kd.imsc.cc.common.exception.KdXkIprmException;

/**
 * 标准引入页面参数
 */
public class ImportParamAdapterProxy {

    private static final Log LOGGER = LogFactory.getLog(ImportParamAdapterProxy.class);

    /**
     * 标准引入页面
     */
    private static final String STD_IMPORT_PAGE = "bos_import";

    private ImportParamAdapterProxy() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 创建引入页面参数：BillFormId、ServiceAppId、ListName 及引入选项（关键字段、是否覆盖分录、引入方式）
     *
     * @param formId   业务对象标识
     * @param pageType 页面类型：标准引入（excel）或定制的引入页面标识
     * @param params   引入选项
     * @return 页面参数
     * @throws KdXkIprmException 业务对象不存在
     */
    public static FormShowParameter createFormShowParamForImport(String formId, String pageType,
                                                                 Map<String, String> params) throws KdXkIprmException {
        MainEntityType entityType;
        try {
            // A failed metadata lookup becomes a KdXkIprmException with code 1001, and its message
            // names the missing form id.
            entityType = EntityMetadataCache.getDataEntityType(formId);
        } catch (RuntimeException e) {
            throw new KdXkIprmException(String.format(ResManager.loadKDString("业务对象“%s”不存在。",
                    "ImportParamAdapterProxy_0", "imsc-cc"), formId), e, 1001);
        }
        FormShowParameter showParameter = new FormShowParameter();
        // A blank page type or the standard-import constant opens bos_import. Any other value,
        // trimmed, is taken as the form id of a custom import page.
        boolean standard = StringUtils.isBlank(pageType) || ImportConstant.STANDARD_IMPORT.equals(pageType.trim());
        showParameter.setFormId(standard ? STD_IMPORT_PAGE : pageType.trim());
        showParameter.setCustomParam("BillFormId", formId);
        showParameter.setCustomParam("ServiceAppId", entityType.getAppId());
        // When the entity has no display name, the list name falls back to the form id.
        showParameter.setCustomParam("ListName", entityType.getDisplayName() == null ? formId
                : entityType.getDisplayName().toString());
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Options are applied after the fixed entries, so an option keyed BillFormId,
                // ServiceAppId or ListName overrides them.
                showParameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        return showParameter;
    }

    /**
     * 页面进入参数（JSON对象）逐项放入页面参数
     *
     * @param pageEnterParam 页面进入参数
     * @param param          页面参数
     */
    public static void specialFormParameters(String pageEnterParam, FormShowParameter param) {
        if (StringUtils.isBlank(pageEnterParam)) {
            return;
        }
        // Parse errors only get logged, including text that is valid JSON but not an object. A bad
        // entry parameter therefore leaves the page parameters as they were.
        try {
            JSONObject enterParams = JSON.parseObject(pageEnterParam);
            for (Map.Entry<String, Object> enterParam : enterParams.entrySet()) {
                param.setCustomParam(enterParam.getKey(), enterParam.getValue());
            }
        } catch (JSONException | ClassCastException e) {
            LOGGER.error("页面进入参数格式错误：" + pageEnterParam, e);
        }
    }

    /**
     * 打开引入页面
     *
     * @param formId 业务对象标识
     * @param param  页面参数
     * @return 页面id
     */
    public static String openFormView(String formId, FormShowParameter param) {
        return BillView.open(param).getPageId();
    }
}
