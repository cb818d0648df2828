// Stand-in for the host platform (not the real kd.bos API): the in-memory data store behind the data service helpers.
// It keeps copies (saved objects are copied in, loaded objects copied out); an entity's table starts with the rows of
// classpath data/<entity>.json when there is one (a JSON list of records: field values, references as "<f>_id").
// TX handles take snapshot() when they open and restore() it when rolled back.
package kd.bos.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Rows are kept per entity and keyed by the text of the normalized pk, so 5, 5L and "5" reach the
 * same row of a long-keyed entity. A table is seeded the first time it is touched. save gives
 * every object or entry row whose pk is null, "" or 0 a new global id, then stores a copy. A copy
 * holds references by pk only, so a loaded reference is read again from the store when it is asked
 * for. Stored rows are only ever replaced, never changed in place. This is why the shallow
 * snapshot can restore earlier contents, and why carry can find changed rows by identity against
 * before.
 */
public final class MemoryStore {

    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();

    private MemoryStore() {
    }

    /** The pk as the entity's pk type (long unless the metadata declares "id" as text). */
    public static Object normalizePk(String entity, Object pk) {
        FieldProp id = (FieldProp) EntityMetadataCache.getDataEntityType(entity).getProperties().get("id");
        return "text".equals(id.getType()) ? String.valueOf(pk) : TypeUtils.castToLong(pk);
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject row = pk == null ? null : table(entity).get(String.valueOf(normalizePk(entity, pk)));
        return row == null ? null : copy(row);
    }

    public static synchronized List<DynamicObject> select(String entity, Predicate<DynamicObject> filter) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (filter.test(row)) {
                result.add(copy(row));
            }
        }
        return result;
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            obj.getDataEntityState().setFromDatabase(true);
            table(obj.getDataEntityType().getName()).put(String.valueOf(obj.getPkValue()), copy(obj));
        }
    }

    public static synchronized int delete(String entity, Predicate<DynamicObject> filter) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (filter.test(it.next())) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    public static synchronized Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /** Writes into target what changed since before, so that restoring target keeps it. */
    public static synchronized void carry(Map<String, Map<String, DynamicObject>> before,
                                          Map<String, Map<String, DynamicObject>> target) {
        new HashMap<>(tables).forEach((entity, rows) -> {
            Map<String, DynamicObject> was = before.getOrDefault(entity, new HashMap<>());
            Map<String, DynamicObject> into = target.computeIfAbsent(entity, MemoryStore::seeded);
            rows.forEach((pk, row) -> {
                if (was.get(pk) != row) {
                    into.put(pk, row);
                }
            });
            was.keySet().stream().filter(pk -> !rows.containsKey(pk)).forEach(into::remove);
        });
    }

    private static Map<String, DynamicObject> table(String entity) {
        Map<String, DynamicObject> rows = tables.get(entity);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(entity, rows);
            rows.putAll(seeded(entity));
        }
        return rows;
    }

    private static Map<String, DynamicObject> seeded(String entity) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject seed : seedRows(entity)) {
            assignIds(seed);
            rows.put(String.valueOf(seed.getPkValue()), copy(seed));
        }
        return rows;
    }

    private static List<DynamicObject> seedRows(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in != null) {
                JSONArray records = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
                for (int i = 0; i < records.size(); i++) {
                    DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                    for (Map.Entry<String, Object> value : records.getJSONObject(i).entrySet()) {
                        row.set(value.getKey(), value.getValue());
                    }
                    result.add(row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read data/" + entity + ".json", e);
        }
        return result;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            long id = DB.genGlobalLongId();
            obj.set("id", pk instanceof String ? String.valueOf(id) : (Object) id);
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                obj.getDynamicObjectCollection(prop.getName()).forEach(MemoryStore::assignIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof BasedataProp) {
                dst.set(name + "_id", src.get(name + "_id"));
            } else if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                src.getDynamicObjectCollection(name).forEach(row -> rows.add(copy(row)));
            } else {
                dst.set(name, src.get(name));
            }
        }
        dst.getDataEntityState().setFromDatabase(true);
        return dst;
    }
}
