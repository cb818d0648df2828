// Stand-in for the host platform (not the real kd.bos API): new, load and load-by-filter over the in-memory store
// (kd.bos.db.MemoryStore); the "FromCache" variants read the same store. Loaded objects carry all their fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Every lookup scans the in-memory store. selectProperties is ignored, and a null filter array or
 * null entries in it filter nothing. loadSingle by filter gives the first match or null, and load
 * by key array silently drops keys that have no stored row.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject row = MemoryStore.find(type.getName(), pk);
            if (row != null) {
                result.add(row);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return select(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = select(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        select(entityName, filters).forEach(row -> result.put(row.getPkValue(), row));
        return result;
    }

    static List<DynamicObject> select(String entityName, QFilter[] filters) {
        return MemoryStore.select(entityName, row -> {
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.isMatch(row)) {
                    return false;
                }
            }
            return true;
        });
    }
}
