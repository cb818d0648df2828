/*
 * Calls the content-center service through the platform dispatcher and turns its reply into a
 * BizOperationResult. getDetail and sendInstallLog only pick the remote method name. invoke makes
 * the call and turns any exception from the call or the conversion into a failed result with code
 * NETWORK_ERROR. Callers therefore get a result instead of an exception and must check its success
 * flag.
 */
package kd.imsc.cc.business.gcpmanage;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * 云内容中心接口调用
 */
public class GcpManager {

    private static final Log LOGGER = LogFactory.getLog(GcpManager.class);

    /**
     * Cloud, app and service name together address the one remote service; every method here
     * differs only by the remote method name.
     */
    private static final String CLOUD_ID = "imsc";

    private static final String APP_ID = "cc";

    private static final String SERVICE_NAME = "ContentCenterService";

    /**
     * 网络异常错误码
     */
    public static final int NETWORK_ERROR = 99;

    private GcpManager() {
    }

    /**
     * 查询内容包详情
     *
     * @param header pkgNum 内容包编码，need_pic 为 "0" 时不返回图片
     * @return 调用结果，data 为详情
     */
    public static BizOperationResult getDetail(Map<String, Object> header) {
        return invoke("getDetail", header);
    }

    /**
     * 加载日志同步至云端
     *
     * @param params 日志信息
     * @return 调用结果
     */
    public static BizOperationResult sendInstallLog(Map<String, Object> params) {
        // The remote method is named receiveInstallLog, not the local name.
        return invoke("receiveInstallLog", params);
    }

    /**
     * 调用云服务，调用异常时返回网络异常结果
     *
     * @param method 方法名
     * @param params 参数
     * @return 调用结果
     */
    public static BizOperationResult invoke(String method, Map<String, Object> params) {
        try {
            Object result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, method, params);
            // Serializing and parsing again maps the untyped reply onto BizOperationResult by its
            // JSON field names.
            return JSON.parseObject(JSON.toJSONString(result), BizOperationResult.class);
        } catch (Exception e) {
            LOGGER.error("云服务调用异常|" + method, e);
            // The failed result has success false, no data, code 99 and the exception message.
            return new BizOperationResult(Boolean.FALSE, null, NETWORK_ERROR, e.getMessage());
        }
    }
}
