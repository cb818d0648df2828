// Stand-in for the host platform (not the real kd.bos API): one region of the distributed cache, held in memory;
// sets keep their members once each. Timeouts are not enforced.
package kd.bos.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] members, int timeoutSeconds) {
        ((Set<String>) values.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet())).addAll(Arrays.asList(members));
    }

    /** The members addToSet kept under the key, empty when absent. */
    @SuppressWarnings("unchecked")
    public Set<String> getSetValues(String key) {
        Object members = values.get(key);
        return members instanceof Set ? Collections.unmodifiableSet((Set<String>) members) : Collections.emptySet();
    }
}
