// Stand-in for the host platform (not the real kd.bos API): one data object. Values follow the type's properties:
// simple fields are converted to the field's type, a reference field "f" is kept by its pk "f_id" and read from the
// in-memory store (kd.bos.db.MemoryStore) when first asked for, entries and multi-references are row collections.
// A dotted name ("rtype.name") reads through references.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.MemoryStore;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A reference field keeps its pk under "<f>_id". Setting that pk drops the held object, and get
 * reloads it from MemoryStore on the next read. A null, empty-text or zero pk is stored as null.
 * Field names are matched in any letter case and stored under their declared name, and an unknown
 * name throws IllegalArgumentException. "<ref>.id" reads the pk without loading the reference. An
 * unset text field reads as "", and unset int, long, decimal and boolean fields read as 0, 0L,
 * BigDecimal.ZERO and false. Entry and multi-reference collections are created empty on first get.
 * Setting one of them refills the existing collection rather than replacing it.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && property(name) == null) {
            String head = name.substring(0, dot);
            if (property(head) instanceof BasedataProp && "id".equals(name.substring(dot + 1))) {
                return get(head + "_id");
            }
            Object ref = get(head);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        FieldProp prop = property(name);
        if (prop != null) {
            name = prop.getName();
        } else {
            FieldProp ref = name.endsWith("_id") ? property(name.substring(0, name.length() - 3)) : null;
            if (ref instanceof BasedataProp) {
                return values.get(name);
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        }
        if (prop instanceof BasedataProp) {
            if (!values.containsKey(name) && values.get(name + "_id") != null) {
                values.put(name, MemoryStore.find(((BasedataProp) prop).getBaseEntityId(), values.get(name + "_id")));
            }
            return values.get(name);
        }
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(prop instanceof EntryProp
                    ? ((EntryProp) prop).getItemType() : ((MulBasedataProp) prop).getItemType(), this));
        }
        return values.containsKey(name) ? values.get(name) : defaultValue(prop.getType());
    }

    public void set(String name, Object value) {
        FieldProp prop = property(name);
        name = prop == null ? name : prop.getName();
        if (prop == null && name.endsWith("_id") && property(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            String field = name.substring(0, name.length() - 3);
            values.remove(field);
            boolean empty = value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0);
            values.put(name, empty ? null : pkOf(((BasedataProp) property(field)).getBaseEntityId(), value));
        } else if (prop == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no field " + name);
        } else if (prop instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                values.put(name, value);
                values.put(name + "_id", value == null ? null : ((DynamicObject) value).getPkValue());
            } else {
                set(name + "_id", value);
            }
        } else if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (value != rows) {
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            }
        } else {
            values.put(name, convert(prop.getType(), value));
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Integer value = TypeUtils.castToInt(get(name));
        return value == null ? 0 : value;
    }

    public long getLong(String name) {
        Long value = TypeUtils.castToLong(get(name));
        return value == null ? 0L : value;
    }

    public boolean getBoolean(String name) {
        Boolean value = TypeUtils.castToBoolean(get(name));
        return value != null && value;
    }

    public BigDecimal getBigDecimal(String name) {
        return TypeUtils.castToBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return TypeUtils.castToDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? new LocaleString() : new LocaleString(value.toString());
    }

    private FieldProp property(String name) {
        return (FieldProp) type.getProperties().get(name);
    }

    private static Object pkOf(String entity, Object pk) {
        return MemoryStore.normalizePk(entity, pk);
    }

    private Object defaultValue(String fieldType) {
        switch (fieldType) {
            case "text":
                return "";
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static Object convert(String fieldType, Object value) {
        if (value == null) {
            return null;
        }
        switch (fieldType) {
            case "text":
                if (value instanceof Map && !(value instanceof ILocaleString)) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                    return text;
                }
                return value instanceof ILocaleString ? value : value.toString();
            case "int":
                return TypeUtils.castToInt(value);
            case "long":
                return TypeUtils.castToLong(value);
            case "decimal":
                return TypeUtils.castToBigDecimal(value);
            case "boolean":
                return TypeUtils.castToBoolean(value);
            case "date":
                return TypeUtils.castToDate(value);
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
