// Stand-in for the host platform (not the real kd.bos API): calls platform services through the stand-in registry
// (kd.bos.servicehelper.DispatchServiceHelper); the app id does not change the service reached.
package kd.bos.login.service;

public class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invoke(serviceName, methodName, params);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return kd.bos.servicehelper.DispatchServiceHelper.invoke(serviceName, methodName, params);
    }
}
