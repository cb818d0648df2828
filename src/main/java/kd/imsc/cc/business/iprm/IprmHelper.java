/*
 * Static helpers for the resource pages, sharing no state. They check whether a function is
 * available through a cloud dispatch service and hide preview and download actions on a resource
 * entry grid. They also deserialize a resource detail from JSON and read language ids and names
 * from the base database.
 */
package kd.imsc.cc.business.iprm;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.model.ContentDetailModel;

/**
 * iprm云中心相关接口工具类
 */
public class IprmHelper {
    /**
     * 目标主数据实体（IMSC )
     */
    private static final String SERVICE_IMSC = "imsc";
    /**
     * 目标主数据实体App编号（CC)
     */
    private static final String APP_IPRM = "cc";

    /**
     * 调用云环境服务名
     */
    private static final String SERVICE_NAME = "IFuncCenterService";

    /**
     * 调用云环境方法名
     */
    private static final String SERVICE_METHOD = "obtainFunc";

    /**
     * Keys read from the dispatch reply: a boolean success flag and a data object holding enable
     * and msg.
     */
    private static final String SUCCESS = "success";
    private static final String DATA = "data";

    /**
     * 校验功能是否可用
     *
     * @param cloudId  云简码
     * @param appId    应用简码
     * @param funcCode 功能编码
     * @throws KDException 异常
     * @return 是否可用
     */
    public static boolean checkFuncEnableUse(String cloudId, String appId, String funcCode) throws KDException {
        // All three codes must be non-empty; otherwise a KDException with code 1001 is thrown
        // before any remote call.
        if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(funcCode)) {
            throw new KDException(new ErrorCode("1001",
                    ResManager.loadKDString("云简码或应用简码或功能简码信息为空。",
                            "IprmHelper_0", "bos-ext-imsc-business")));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("funcId", funcCode);
        // Cloud and app codes are sent upper-cased while the function code is sent as given, so
        // "cc" and "CC" ask about the same app.
        params.put("cloudId", cloudId.toUpperCase());
        params.put("appId", appId.toUpperCase());

        // The map is the single argument of obtainFunc on IFuncCenterService in the imsc cloud's
        // cc app; the reply is cast to a fastjson JSONObject.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService(SERVICE_IMSC, APP_IPRM, SERVICE_NAME,
                SERVICE_METHOD, new Object[]{params});
        // Every return in this method is true: an empty reply, success false, missing data or
        // enable equal to 1 all count as available. Only data with enable other than 1 leads to an
        // exception, so callers learn of a disabled function by catching KDException, never from a
        // false result.
        if (null == result || result.isEmpty()) {
            return true;
        }
        if (!result.getBooleanValue(SUCCESS)) {
            return true;
        }
        JSONObject resp = result.getJSONObject(DATA);
        if (resp == null || resp.getIntValue("enable") == 1) {
            return true;
        }
        // The service's msg is preferred; an empty one falls back to the localized upgrade notice.
        String msg = resp.getString("msg");
        if (StringUtils.isEmpty(msg)) {
            msg = ResManager.loadKDString("功能升级中，请稍后重试。",
                    "IprmHelper_1", "bos-ext-imsc-business");
        }
        throw new KDException(new ErrorCode("1001", msg));
    }


    /**
     * 隐藏分录中预览与下载按钮
     *
     * @param resourceEntryGrid 资源分录
     * @param resourceEntryData 资源分录数据集合
     * @param isPreview         是否预览
     * @return 是否隐藏了下载按钮
     */
    public static boolean hidePreviewAndDownloadOps(EntryGrid resourceEntryGrid, DynamicObjectCollection resourceEntryData, boolean isPreview) {
        // index follows the iteration order of resourceEntryData, so the data must match the
        // grid's row order for the right rows to change.
        int index = 0;
        boolean isLoad =false;
        for (DynamicObject row : resourceEntryData) {
            // In preview mode both actions are hidden on every row and the method returns false.
            if (isPreview) {
                resourceEntryGrid.hideOperateItems("operationcolumnap", index, Arrays.asList("previewfile", "download"));
            } else {
                String sourceName = row.getString("sourcename");
                String packType = row.getString("packtype");
                // Preview stays only for a non-empty source name ending in ".xlsx" whose pack type
                // is not "upload"; download stays only when pack type is "upload". E.g. "a.xlsx"
                // with "upload" keeps download only, while "a.xlsx" with any other type keeps
                // preview only.
                if (StringUtils.isEmpty(sourceName) || "upload".equals(packType) || !sourceName.endsWith(".xlsx")) {
                    resourceEntryGrid.hideOperateItems("operationcolumnap", index, Collections.singletonList("previewfile"));
                }
                if (StringUtils.isEmpty(packType) || !"upload".equals(packType)) {
                    // Set once any row has download hidden, that is when some row's pack type is
                    // empty or not "upload".
                    isLoad = true;
                    resourceEntryGrid.hideOperateItems("operationcolumnap", index, Collections.singletonList("download"));
                }
            }
            index++;
        }
        return isLoad;
    }

    /**
     * 获取资源详情
     *
     * @param content 资源详情JSON字符串
     * @return 资源详情实体
     */
    public static ContentDetailModel getResourceInfo(String content) {
        // Null and empty content both give null rather than an empty model.
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        return SerializationUtils.fromJsonString(content, ContentDetailModel.class);
    }

    /**
     * 从表t_int_language查询语言id与名称
     *
     * @return map对象
     */
    public static Map<Long, String> getLocalNameMap() {
        // Every row of t_int_language on the base route goes into a map of fid to fname; capacity
        // 1 only sets the starting size, and an empty table gives an empty map.
        return DB.query(DBRoute.base, "select fid,fname from t_int_language", rs -> {
            HashMap<Long, String> map = new HashMap<>(1);
            while (rs.next()) {
                map.put(rs.getLong("fid"), rs.getString("fname"));
            }
            return map;
        });
    }

}
