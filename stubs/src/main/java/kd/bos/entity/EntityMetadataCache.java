// Stand-in for the host platform (not the real kd.bos API): entity types read once from classpath metadata/<number>.json.
// Format: {"name", "displayName", "appId", "kind": "bill|basedata|form", "operations": ["save", {"key": …}…],
// "fields": {key: type}}; a type is text, int, long, decimal, boolean, date, basedata:<entity>, mulbasedata:<entity>,
// attachment (rows of bd_attachment), {"entry": {…fields…}}, or {"type": …, "name": display name, "must": true when the
// save operation requires it} (an entry may carry "name" too). Every type and entry row gets a long pk "id" unless its fields declare "id" (e.g. "id": "text").
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::read);
    }

    public static Operations getDataEntityOperations(String number) {
        return getDataEntityType(number).getOperations();
    }

    /** The raw metadata/<number>.json, null when there is none (the forms host reads its controls and plug-ins). */
    public static JSONObject readMetadata(String number) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader == null ? EntityMetadataCache.class.getClassLoader() : loader)
                .getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + number, e);
        }
    }

    private static MainEntityType read(String number) {
        JSONObject meta = readMetadata(number);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for entity " + number);
        }
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Object op : meta.getJSONArray("operations") == null ? Collections.emptyList() : meta.getJSONArray("operations")) {
            operations.add(op instanceof JSONObject ? (JSONObject) op : Collections.singletonMap("key", op));
        }
        Operations ops = new Operations(operations);
        String displayName = meta.getString("displayName");
        MainEntityType type = "basedata".equals(meta.getString("kind"))
                ? new BasedataEntityType(number, displayName, meta.getString("appId"), ops)
                : new MainEntityType(number, displayName, meta.getString("appId"), ops);
        addFields(type, meta.getJSONObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null || !fields.containsKey("id")) {
            type.getProperties().add(new FieldProp("id", null, "long"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            String name = key;
            if (spec instanceof JSONObject) {
                JSONObject obj = (JSONObject) spec;
                name = obj.getString("name") == null ? key : obj.getString("name");
                if (obj.containsKey("entry")) {
                    DynamicObjectType rowType = new DynamicObjectType(key, name);
                    addFields(rowType, obj.getJSONObject("entry"));
                    type.getProperties().add(new EntryProp(key, name, rowType));
                    continue;
                }
                spec = obj.getString("type");
            }
            String kind = String.valueOf(spec);
            FieldProp prop;
            if (kind.startsWith("basedata:")) {
                prop = new BasedataProp(key, name, kind.substring("basedata:".length()));
            } else if (kind.startsWith("mulbasedata:")) {
                prop = new MulBasedataProp(key, name, kind.substring("mulbasedata:".length()));
            } else if ("attachment".equals(kind)) {
                prop = new MulBasedataProp(key, name, "bd_attachment");
            } else {
                prop = new FieldProp(key, "id".equals(key) ? null : name, kind);
            }
            prop.setMustInput(field.getValue() instanceof JSONObject && ((JSONObject) field.getValue()).getBooleanValue("must"));
            type.getProperties().add(prop);
        }
    }
}
