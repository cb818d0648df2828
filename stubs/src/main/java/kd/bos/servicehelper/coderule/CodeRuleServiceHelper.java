// Stand-in for the host platform (not the real kd.bos API): numbers by code rule - "<ENTITY>-<yyyyMMdd>-<4-digit sequence>",
// the sequence counting per entity from 1 in this process.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        int seq = SEQUENCES.computeIfAbsent(entityNumber, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%s-%04d", entityNumber.toUpperCase(), new SimpleDateFormat("yyyyMMdd").format(new Date()), seq);
    }
}
