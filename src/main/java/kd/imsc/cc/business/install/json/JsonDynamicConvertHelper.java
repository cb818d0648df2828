/*
 * Moves install-package JSON records into platform dynamic objects. loadDyObjToMap finds stored
 * records that match each incoming record on the compare fields. map2DynamicObject copies a
 * record's data section onto an object. setBdProperties resolves references from the bd section,
 * by primary key or by number. specialFieldFill stamps creator, modifier and times. The helpers
 * keep no state between calls; the map from loadDyObjToMap, keyed by record id text, tells which
 * records already exist.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.cc.common.exception.KdXkIprmException;

/**
 * JSON数据与动态对象的转换。每条记录的格式：
 * {"data":{字段: 值, 基础资料 "字段_id": 主键, 分录: [行…]},
 *  "bd":{单选基础资料字段: [实体, 编码字段, 主键, 编码], 多选基础资料字段: {"type", "numberField", "content": [[主键, 编码]…]}},
 *  "subData":{子实体: {id: 记录}}}
 * 基础资料比较key为0时按主键查找引用的基础资料，其他值按编码查找。
 */
public class JsonDynamicConvertHelper {

    private static final String DATA = "data";

    private static final String ID = "id";

    private static final String ID_SUFFIX = "_id";

    private JsonDynamicConvertHelper() {
    }

    /**
     * 按实体主键类型转换记录id
     *
     * @param entityName 实体标识
     * @param id         记录id
     * @return 主键类型的id
     */
    public static Object idConvert(String entityName, Object id) {
        // Example: for an entity with a Long primary key, an id of "123" or Integer 123 becomes
        // Long 123; for any other key type it becomes the text "123". A non-numeric id on a Long
        // key throws NumberFormatException.
        Class<?> pkType = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getPropertyType();
        if (Long.class.equals(pkType)) {
            return Long.valueOf(String.valueOf(id));
        }
        return String.valueOf(id);
    }

    /**
     * 按比较字段查询已存在的数据
     *
     * @param entityName 实体标识
     * @param keyFields  比较字段，逗号分隔，如“,number”
     * @param dataMap    全部记录
     * @param ids        本批记录id
     * @return 记录id（文本）与已存在数据的映射
     */
    public static Map<String, DynamicObject> loadDyObjToMap(String entityName, String keyFields, JSONObject dataMap,
                                                             List<Object> ids) {
        Map<String, DynamicObject> result = new HashMap<>(ids.size());
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        List<String> selectFields = new ArrayList<>(properties.size());
        // Every top-level property is selected, so a matched object carries all its fields and not
        // just the compare fields.
        properties.forEach(prop -> selectFields.add(prop.getName()));
        List<String> keys = new ArrayList<>(2);
        // Example: keyFields ",number" yields the single key number. Blank or empty keyFields
        // yields no keys, and the record id then becomes the only compare field.
        for (String key : keyFields.split(",")) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(key.trim());
            }
        }
        if (keys.isEmpty()) {
            keys.add(ID);
        }
        for (Object id : ids) {
            Map<String, Object> record = (Map<String, Object>) dataMap.get(id);
            // A missing record or data section leaves every compare value null, so only an id key
            // can still build a filter.
            Map<String, Object> data = record == null ? null : (Map<String, Object>) record.get(DATA);
            List<QFilter> filters = new ArrayList<>(keys.size());
            for (String key : keys) {
                // A key written as field_id is treated as its basedata field. For a basedata field
                // the value is read from "field_id" in the data and compared against field.id. For
                // example, org or org_id on a basedata org filters on org.id = data["org_id"].
                String field = key.endsWith(ID_SUFFIX) ? key.substring(0, key.length() - ID_SUFFIX.length()) : key;
                boolean isBasedata = properties.get(field) instanceof BasedataProp;
                Object value = data == null ? null : data.get(isBasedata ? field + ID_SUFFIX : key);
                if (value == null && ID.equals(key)) {
                    value = id;
                }
                if (value == null) {
                    // Stopping at the first missing value leaves fewer filters than keys, and the
                    // check below then skips the record, so a record never matches on only part of
                    // its keys.
                    break;
                }
                filters.add(new QFilter(isBasedata ? field + "." + ID : key, "=", value));
            }
            if (filters.size() < keys.size()) {
                continue;
            }
            DynamicObject[] existing = BusinessDataServiceHelper.load(entityName, String.join(",", selectFields),
                    filters.toArray(new QFilter[0]));
            if (existing.length > 0) {
                // When several stored rows share the compare values, only the first loaded one is
                // kept.
                result.put(id.toString(), existing[0]);
            }
        }
        return result;
    }

    /**
     * 将记录的data部分赋值到动态对象：普通字段、基础资料主键“字段_id”、分录（整体替换）
     *
     * @param dyObj      动态对象
     * @param op         1 新增，2 更新
     * @param allData    记录
     * @param compareKey 基础资料比较key
     */
    public static void map2DynamicObject(DynamicObject dyObj, int op, Map<String, Object> allData, int compareKey) {
        // A record without a data section leaves the object unchanged.
        Map<String, Object> data = allData == null ? null : (Map<String, Object>) allData.get(DATA);
        if (data != null) {
            fillData(dyObj, data);
        }
    }

    private static void fillData(DynamicObject dyObj, Map<String, Object> data) {
        DataEntityPropertyCollection properties = dyObj.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            IDataEntityProperty prop = properties.get(key);
            // The id key is skipped so the object's own primary key is never overwritten from the
            // record.
            if (ID.equals(key)) {
                continue;
            }
            // A key that is not a property is accepted only as "field_id" of a basedata field with
            // a non-null value, which sets that reference by primary key; other unknown keys are
            // ignored.
            if (prop == null) {
                String field = key.endsWith(ID_SUFFIX) ? key.substring(0, key.length() - ID_SUFFIX.length()) : key;
                if (properties.get(field) instanceof BasedataProp && value != null) {
                    dyObj.set(key, value);
                }
            } else if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(key);
                // Entry rows are cleared first so the JSON rows replace the stored rows rather
                // than add to them; each row map is filled recursively by the same rules.
                rows.clear();
                for (Object row : (List<Object>) value) {
                    fillData(rows.addNew(), (Map<String, Object>) row);
                }
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(key);
                rows.clear();
                for (Object item : (List<Object>) value) {
                    // Each multi-select item must be a map, and its "id" becomes the row's
                    // fbasedataid_id.
                    rows.addNew().set("fbasedataid_id", ((Map<String, Object>) item).get(ID));
                }
            } else if (prop instanceof BasedataProp) {
                // 单选基础资料可写为主键、{"id": 主键} 或 [{"id": 主键}]
                Object ref = value instanceof List ? (((List<Object>) value).isEmpty() ? null : ((List<Object>) value).get(0)) : value;
                // Example: 100, {"id":100} and [{"id":100}] all set key_id to 100. An empty list,
                // a null value or a map without an id leaves the reference unchanged.
                Object refId = ref instanceof Map ? ((Map<String, Object>) ref).get(ID) : ref;
                if (refId != null) {
                    dyObj.set(key + ID_SUFFIX, refId);
                }
            } else if (value instanceof Map) {
                // A map on a plain field is read as language-to-text, e.g.
                // {"zh_CN":"名称","en_US":"Name"}, and stored as a LocaleString.
                LocaleString text = new LocaleString();
                ((Map<String, Object>) value).forEach((lang, str) -> text.put(lang, str == null ? null : str.toString()));
                dyObj.set(key, text);
            } else {
                // Other values are cast to the property's Java type by fastjson, so the text "12"
                // becomes 12 on an integer field; null clears the field.
                dyObj.set(key, value == null ? null : TypeUtils.castToJavaBean(value, prop.getPropertyType()));
            }
        }
    }

    /**
     * 按bd部分设置基础资料引用（单选、多选），比较key为0时按主键查找，否则按编码查找
     *
     * @param bd         bd部分
     * @param dyObj      动态对象
     * @param op         1 新增，2 更新
     * @param compareKey 基础资料比较key
     * @throws KdXkIprmException 引用的基础资料不存在
     */
    public static void setBdProperties(Map<String, Object> bd, DynamicObject dyObj, int op, int compareKey)
            throws KdXkIprmException {
        if (bd == null) {
            return;
        }
        DataEntityPropertyCollection properties = dyObj.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> entry : bd.entrySet()) {
            IDataEntityProperty prop = properties.get(entry.getKey());
            Object spec = entry.getValue();
            // A single-select spec is the list [entity, numberField, pk, number], and the number
            // may be left off. findBasedata does the lookup and throws when nothing is found.
            if (prop instanceof BasedataProp && spec instanceof List) {
                List<Object> ref = (List<Object>) spec;
                dyObj.set(prop.getName(), findBasedata(prop, String.valueOf(ref.get(0)), (String) ref.get(1),
                        ref.get(2), ref.size() > 3 ? ref.get(3) : null, compareKey));
            } else if (prop instanceof MulBasedataProp && spec instanceof Map) {
                Map<String, Object> refs = (Map<String, Object>) spec;
                DynamicObjectCollection rows = dyObj.getDynamicObjectCollection(prop.getName());
                rows.clear();
                // Rows are rebuilt from content, and each [pk, number] pair is resolved against
                // the type entity. An unresolved pair throws after the collection has been cleared
                // and the earlier rows added.
                for (Object item : (List<Object>) refs.get("content")) {
                    List<Object> pair = (List<Object>) item;
                    rows.addNew().set("fbasedataid", findBasedata(prop, (String) refs.get("type"),
                            (String) refs.get("numberField"), pair.get(0), pair.size() > 1 ? pair.get(1) : null, compareKey));
                }
            }
        }
    }

    private static DynamicObject findBasedata(IDataEntityProperty prop, String entity, String numberField, Object pk,
                                              Object number, int compareKey) throws KdXkIprmException {
        DynamicObject found;
        // With compareKey 0 the reference is loaded by primary key, converted to the entity's key
        // type. Otherwise it is queried by number on numberField, which defaults to number. A null
        // pk or number counts as not found.
        if (compareKey == 0) {
            found = pk == null ? null : BusinessDataServiceHelper.loadSingle(idConvert(entity, pk), entity);
        } else {
            String field = StringUtils.isBlank(numberField) ? "number" : numberField;
            found = number == null ? null : BusinessDataServiceHelper.loadSingle(entity, ID + "," + field,
                    new QFilter[] {new QFilter(field, "=", number)});
        }
        // A missing reference raises code 10002 instead of being skipped, and the message names
        // the field, the referenced entity and the missing key or number.
        if (found == null) {
            String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
            String fieldName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
            throw new KdXkIprmException(compareKey == 0
                    ? String.format(ResManager.loadKDString("字段“%1$s”引用的“%2$s”中没有内码为“%3$s”的数据。",
                    "JsonDynamicConvertHelper_0", "imsc-cc"), fieldName, entityName, pk)
                    : String.format(ResManager.loadKDString("字段“%1$s”引用的“%2$s”中没有编码为“%3$s”的数据。",
                    "JsonDynamicConvertHelper_1", "imsc-cc"), fieldName, entityName, number), 10002);
        }
        return found;
    }

    /**
     * 特殊字段填充：创建人为空或不存在时取当前用户，修改人、修改时间取当前值，主数据id为空时取主键
     *
     * @param dyObj 动态对象
     */
    public static void specialFieldFill(DynamicObject dyObj) {
        DataEntityPropertyCollection properties = dyObj.getDataEntityType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Creator and create time are filled only when empty, so stored values survive an update.
        // Modifier and modify time are overwritten on every call.
        if (properties.get("creator") != null && dyObj.get("creator") == null) {
            dyObj.set("creator_id", userId);
        }
        if (properties.get("createtime") != null && dyObj.get("createtime") == null) {
            dyObj.set("createtime", now);
        }
        if (properties.get("modifier") != null) {
            dyObj.set("modifier_id", userId);
        }
        if (properties.get("modifytime") != null) {
            dyObj.set("modifytime", now);
        }
        // A masterid of 0 is taken as unset and gets whatever primary key the object holds at this
        // point.
        if (properties.get("masterid") != null && dyObj.getLong("masterid") == 0L) {
            dyObj.set("masterid", dyObj.getPkValue());
        }
    }
}
