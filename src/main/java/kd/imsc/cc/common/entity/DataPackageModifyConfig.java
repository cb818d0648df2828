/*
 * Holds the settings for one data-package form being migrated: form and entity identity, import
 * mode and type, the key fields used to compare records, an enabled flag, an encryption flag and
 * per-field value-replacement rules. The rule map is built from a JSON string by the static
 * parseReplaceRegMap and stored through setReplaceRegMap. Every other member is a plain accessor
 * with no validation. Apart from open, which starts true, unset fields keep Java defaults: null
 * strings and map, zero ints and false.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 基础数据迁移配置串
 * {"formid":"进销存批金蝶云_存货档案", "entityid":"bd_materialbasic", "number":"PKG-0001",
 * "data_modify_config":{"pkg_srv_repcompany":{"modify_value":"108647", "org":"ErpCloud_Cloud_%s"}},
 * "dataimporttype":"excel","pageenterparam":"","open":true}
 */
public class DataPackageModifyConfig {

    /**
     * 数据迁移对于数据替换的规则
     * {"pkg_srv_repcompany":{"modify_value":"108647","modify_creator":"108661","modify_modifier":"108661"}}
     */
    private Map<String, JSONObject> replaceRegMap;

    private String dyObjName;
    private String formId;
    /**
     * 基础资料类型：bd,或普通：0
     */
    private String dyObjType;
    /**
     * A plain counter with no logic here; it reads 0 until setInstallCount is called.
     */
    private int installCount;
    private String path;
    // 导入方式
    private int importType;
    // 导入类型
    private String dataImportType;
    // 表单类型 formType  参数formtype  basedata基础资料    mainandsub单据  report报表  resbill无变更单据
    private String formType;
    // 套件包类型
    private String packType;

    public String getFormType() {
        return formType;
    }
    public String getPackType() {
        return packType;
    }

    public void setPackType(String packType) {
        this.packType = packType;
    }


    public void setFormType(String formType) {
        this.formType = formType;
    }

    public int getImportType() {
        return importType;
    }

    public void setImportType(int importType) {
        this.importType = importType;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    /**
     * 比较key
     */
    private String keyFields;

    /**
     * Starts true, so a config counts as enabled unless setOpen(false) is called.
     */
    private boolean open = true;

    /**
     * 是否包含经过加密数据
     */
    private boolean isDataEncrypt;

    public Map<String, JSONObject> getReplaceRegMap() {
        return replaceRegMap;
    }

    public void setReplaceRegMap(Map<String, JSONObject> replaceRegMap) {
        this.replaceRegMap = replaceRegMap;
    }

    public int getInstallCount() {
        return installCount;
    }

    public void setInstallCount(int installCount) {
        this.installCount = installCount;
    }

    public String getDyObjName() {
        return dyObjName;
    }

    public void setDyObjName(String dyObjName) {
        this.dyObjName = dyObjName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDyObjType() {
        return dyObjType;
    }

    public void setDyObjType(String dyObjType) {
        this.dyObjType = dyObjType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Returns null, not an empty map, when configStr is null or "", so callers must null-check the
     * result. A non-empty string must be a JSON object whose values are themselves objects. For
     * example, {"pkg_srv_repcompany":{"modify_value":"108647"}} yields one entry: key
     * "pkg_srv_repcompany" mapped to {"modify_value":"108647"}.
     */
    public static Map<String, JSONObject> parseReplaceRegMap(String configStr) {
        if (StringUtils.isEmpty(configStr)) {
            return null;
        }
        // Malformed JSON makes fastjson throw here, and the exception is not caught, so it reaches
        // the caller.
        JSONObject configObj = JSON.parseObject(configStr);
        Set<String> keySet = configObj.keySet();
        // The map is sized to the key count, so it can hold every entry without resizing.
        Map<String, JSONObject> regMap = new HashMap<>(keySet.size());
        for (String key : keySet) {
            regMap.put(key, configObj.getJSONObject(key));
        }
        return regMap;
    }

    public boolean isDataEncrypt() {
        return isDataEncrypt;
    }

    /**
     * The field is named isDataEncrypt while the accessors are isDataEncrypt/setDataEncrypt, so
     * bean and JSON tools see the property as "dataEncrypt".
     */
    public void setDataEncrypt(boolean dataEncrypt) {
        isDataEncrypt = dataEncrypt;
    }
}
