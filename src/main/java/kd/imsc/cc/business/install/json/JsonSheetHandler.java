/*
 * Rewrites base-data references in an import JSON so that configured fields point at a replacement
 * object. entryMap maps a field name to a HashMap whose "new_data" entry holds that object; modify
 * walks every record of the document, and modifyData applies each configured field to the record's
 * "bd" and "data" parts. A field missing from "bd" is built from the entity's metadata, an array
 * in "bd" has its last two elements replaced, and an object in "bd" has every pair in its
 * "content" replaced. The JSON is changed in place.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * @Description: 按配置的新基础资料替换JSON数据中的基础资料引用
 **/
public class JsonSheetHandler {
    /**
     * Maps each field name to its settings; only entries whose "new_data" is a DynamicObject are
     * applied.
     */
    private Map<String, Object> entryMap;

    public JsonSheetHandler(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }

    /**
     * @Description 修改json对象
     **/
    public JSONObject modify(JSONObject srcObj) {
        // Null or empty input and an empty configuration both return the input unchanged.
        if (srcObj == null || srcObj.isEmpty()) {
            return srcObj;
        }

        if (entryMap == null || entryMap.isEmpty()) {
            return srcObj;
        }
        // entityType names the entity used for the metadata lookup in handleSrcIsNull; every other
        // top-level key is read as one record object holding "bd" and "data".
        Set<String> keySet = srcObj.keySet();
        String entityType = srcObj.getString("entityType");
        for (String key : keySet) {
            if ("entityType".equals(key)) {
                continue;
            }
            modifyData(srcObj.getJSONObject(key), entityType);
        }
        return srcObj;
    }

    /**
     * @Description 修改数据
     **/
    private void modifyData(JSONObject recordObj, String entityType) {
        JSONObject bdObj = recordObj.getJSONObject("bd");
        JSONObject dataObj = recordObj.getJSONObject("data");
        Set<Map.Entry<String, Object>> entrySet = entryMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            // Each value must be a HashMap; a value of any other type fails this cast.
            HashMap<String, Object> modifyObj = (HashMap<String, Object>) entry.getValue();
            Object newDataObj = modifyObj.get("new_data");
            if (!(newDataObj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject newDyObj = (DynamicObject) newDataObj;
            String fieldName = entry.getKey();
            Object obj = bdObj.get(fieldName);
            // The branch is chosen by the shape of the field in "bd": absent, a JSON array, or
            // anything else, which is read as an object with a "content" array.
            if (obj == null) {
                handleSrcIsNull(entityType, bdObj, dataObj, newDyObj, fieldName);
            } else {
                // 基础资料单选处理
                if (obj instanceof JSONArray) {
                    handleSrcDataIsBase(bdObj, dataObj, newDyObj, fieldName);
                } else {
                    // 基础资料多选处理
                    JSONObject jsonObject = bdObj.getJSONObject(fieldName);
                    // Each element of content is itself an array that is cleared and refilled with
                    // the new pk and number, so a field with three pairs ends up with three
                    // identical pairs.
                    JSONArray arrays = (JSONArray) JSON.toJSON(jsonObject.get("content"));
                    for (int i = 0; i < arrays.size(); i++) {
                        JSONArray value = arrays.getJSONArray(i);
                        value.clear();
                        value.add(String.valueOf(newDyObj.getPkValue()));
                        value.add(String.valueOf(newDyObj.getString("number")));
                    }
                    // "data" must hold an array under the same field name, and each of its objects
                    // gets the new pk as "id".
                    JSONArray jsonArray = dataObj.getJSONArray(fieldName);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        object.put("id", newDyObj.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * @Description 基础资料单选-原值不为空，处理方式
     **/
    private void handleSrcDataIsBase(JSONObject bdObj, JSONObject dataObj, DynamicObject newDyObj, String fieldName) {
        // The last two elements of the "bd" array are taken as pk and number, e.g.
        // ["T","number","11","N01"] becomes ["T","number",newPk,newNumber]; the array needs at
        // least two elements.
        JSONArray bdArray = bdObj.getJSONArray(fieldName);
        List<String> entryList = bdArray.toJavaList(String.class);
        entryList.remove(entryList.size() - 1);
        entryList.remove(entryList.size() - 1);
        entryList.add(String.valueOf(newDyObj.getPkValue()));
        entryList.add(newDyObj.getString("number"));
        bdObj.put(fieldName, entryList);
        // "data" gets the pk as text under "<field>_id" and a one-element array [{"id": pk}] under
        // the field name.
        dataObj.put(fieldName + "_id", String.valueOf(newDyObj.getPkValue()));
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", newDyObj.getPkValue());
        jsonArray.add(jsonObject);
        dataObj.put(fieldName, jsonArray);
    }

    /**
     * @Description 原值为空时，按基础资料单选或多选处理
     **/
    private void handleSrcIsNull(String entityType, JSONObject bdObj, JSONObject dataObj, DynamicObject newDyObj, String fieldName) {
        // The field is looked up on the record's entity; a field the entity lacks, or a field that
        // is neither single nor multi base data, is left unchanged.
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty property = properties.get(fieldName);
        if (property instanceof BasedataProp) {
            // Builds the four-element shape [entity name, "number", pk, number], whose last two
            // elements handleSrcDataIsBase later edits.
            List<String> entryList = new ArrayList<>(10);
            entryList.add(newDyObj.getDataEntityType().getName());
            entryList.add("number");
            entryList.add(String.valueOf(newDyObj.getPkValue()));
            entryList.add(newDyObj.getString("number"));
            bdObj.put(fieldName, entryList);
            dataObj.put(fieldName + "_id", String.valueOf(newDyObj.getPkValue()));
        } else if (property instanceof MulBasedataProp) {
            JSONObject mulData = new JSONObject();
            // The number field comes from the replacement's base-data metadata and stays "" if its
            // type is not a BasedataEntityType.
            MainEntityType entityTypeNewData = EntityMetadataCache.getDataEntityType(newDyObj.getDataEntityType().getName());
            String numberField = "";
            if (entityTypeNewData instanceof BasedataEntityType) {
                BasedataEntityType basedataEntityType = (BasedataEntityType) entityTypeNewData;
                numberField = basedataEntityType.getNumberProperty();
            }
            mulData.put("numberField", numberField);
            mulData.put("type", newDyObj.getDataEntityType().getName());
            JSONArray contentArray = new JSONArray();
            JSONArray valueArray = new JSONArray();
            valueArray.add(String.valueOf(newDyObj.getPkValue()));
            valueArray.add(newDyObj.getString(numberField));
            contentArray.add(valueArray);
            mulData.put("content", contentArray);
            // Only "bd" gets the multi-select object {numberField, type, content: [[pk, number]]};
            // "data" is not touched in this branch.
            bdObj.put(fieldName, mulData);
        }
    }
}
