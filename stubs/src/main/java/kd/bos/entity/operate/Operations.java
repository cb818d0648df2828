// Stand-in for the host platform (not the real kd.bos API): the operations an entity's metadata lists (a key, or an object with "key" and its plug-ins, "plugins").
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {

    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /** The "save" operation, or null when the entity has none. */
    public Map<String, Object> getSave() {
        for (Map<String, Object> operation : operations) {
            if ("save".equals(operation.get("key"))) {
                return operation;
            }
        }
        return null;
    }

    /** The plug-in classes named on an operation ("plugins"), empty when none. */
    @SuppressWarnings("unchecked")
    public List<String> getPlugins(String key) {
        for (Map<String, Object> operation : operations) {
            if (key.equals(operation.get("key")) && operation.get("plugins") != null) {
                return (List<String>) operation.get("plugins");
            }
        }
        return java.util.Collections.emptyList();
    }
}
