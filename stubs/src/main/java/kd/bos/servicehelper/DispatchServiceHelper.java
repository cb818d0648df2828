// Stand-in for the host platform (not the real kd.bos API): calls a registered stand-in service object by
// name - method found by name and argument count. The registry below takes one line per service:
// platform services by name, cloud services as "<cloudId>.<appId>.<service>".
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.cloud.ContentCenterService;
import kd.bos.stub.cloud.FuncCenterService;
import kd.bos.stub.service.FormServiceStub;
import kd.bos.stub.service.ImportServiceStub;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("FormService", new FormServiceStub());
        register("importService", new ImportServiceStub());
        register("imsc.cc.IFuncCenterService", new FuncCenterService());
        register("imsc.cc.ContentCenterService", new ContentCenterService());
    }

    private DispatchServiceHelper() {
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(cloudId + "." + appId + "." + serviceName, methodName, params);
    }

    /** Runs {@code methodName} of the service registered as {@code name}; its exceptions pass through. */
    public static Object invoke(String name, String methodName, Object... params) {
        Object service = SERVICES.get(name);
        if (service == null) {
            throw new IllegalArgumentException("no stand-in service " + name);
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("stand-in service " + name + " has no method " + methodName + "/" + count);
    }
}
