// Stand-in for the host platform (not the real kd.bos API): writes and reads bill-type parameters, kept in memory per bill type.
package kd.bos.param;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterWriter {
    private static final Map<Long, Map<String, String>> BILL_TYPE_PARAMETERS = new ConcurrentHashMap<>();

    private ParameterWriter() {
    }

    public static void saveBillTypeParameter(String name, long billTypeId, String value) {
        BILL_TYPE_PARAMETERS.computeIfAbsent(billTypeId, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** The value saved for a bill type's parameter, null when none. */
    public static String getBillTypeParameter(String name, long billTypeId) {
        Map<String, String> parameters = BILL_TYPE_PARAMETERS.get(billTypeId);
        return parameters == null ? null : parameters.get(name);
    }
}
