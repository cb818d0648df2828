/*
 * Holds the install details of one package form, bound by fastjson from the "install_info" object
 * of a SubDataConfigureInfo. Most fields map through @JSONField lowercase or snake_case keys.
 * formId, name, plugin, number and open bind by field name. All members are plain accessors with
 * no checks. Two fields have defaults that apply when the JSON omits their key: compareKey is 0
 * and open is true. dataModifyMap has the same Map<String, JSONObject> type as
 * DataPackageModifyConfig's replacement rules.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 套件包安装信息
 */
public class SubDataInstallInfo {
    /**
     *formid
     */
    private String formId;
    /**
     * 单据实体id
     */
    @JSONField(name ="entityid")
    private String entityId;
    /**
     * 导入方式
     */
    @JSONField(name ="importtype")
    private String importType;
    /**
     * 单据名称
     */
    private String name;
    /**
     * 钩子插件
     */
    private String plugin;
    /**
     * 单据编号
     */
    private String number;
    /**
     * 页面类型
     */
    @JSONField(name ="pagetype")
    private String pageType;
    /**
     * 自定义页面
     */
    @JSONField(name ="custompage")
    private String customPage;
    /**
     * 导入类型
     */
    @JSONField(name ="dataimporttype")
    private String dataImportType;

    /**
     * 页面进入参数
     */
    @JSONField(name ="pageenterparam")
    private String pageEnterParam;
    /**
     * 比较字段
     */
    @JSONField(name ="keyfields")
    private String keyFields;
    /**
     * 是否覆盖分录
     */
    @JSONField(name ="isoverrideentry")
    private String isOverrideEntry;

    /**
     * 基础资料比较key,默认为0
     */
    @JSONField(name ="compare_key")
    private int compareKey = 0;

    /**
     * 单据类型
     */
    @JSONField(name ="form_type")
    private String formType;

    /**
     * Bound from "form_type". DataPackageModifyConfig's formType has no annotation and holds the
     * form kind.
     */
    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    /**
     * 是否开启安装
     */
    private boolean open = true;

    /**
     * 数据替换配置
     */
    @JSONField(name ="data_modify_config")
    private Map<String, JSONObject> dataModifyMap;

    /**
     * 条件必填字段
     */
    @JSONField(name ="condition_must_field")
    private String conditionMustField;


    /**
     * This field has no annotation, so it binds from the JSON key "formId".
     */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Here the import type is a String. In DataPackageModifyConfig, importType is an int, so
     * moving the value between the two classes needs a conversion.
     */
    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getCustomPage() {
        return customPage;
    }

    public void setCustomPage(String customPage) {
        this.customPage = customPage;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }

    public String getPageEnterParam() {
        return pageEnterParam;
    }

    public void setPageEnterParam(String pageEnterParam) {
        this.pageEnterParam = pageEnterParam;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    /**
     * The flag is held as a String, not a boolean. Its getter name gives the bean property
     * "isOverrideEntry", which matches the JSON key.
     */
    public String getIsOverrideEntry() {
        return isOverrideEntry;
    }

    public void setIsOverrideEntry(String isOverrideEntry) {
        this.isOverrideEntry = isOverrideEntry;
    }

    /**
     * Returns 0 when "compare_key" is absent from the JSON, because of the field initializer.
     */
    public int getCompareKey() {
        return compareKey;
    }

    public void setCompareKey(int compareKey) {
        this.compareKey = compareKey;
    }

    /**
     * Each key names a field, and its JSONObject holds the replacement settings for that field, as
     * in "data_modify_config".
     */
    public Map<String, JSONObject> getDataModifyMap() {
        return dataModifyMap;
    }

    public void setDataModifyMap(Map<String, JSONObject> dataModifyMap) {
        this.dataModifyMap = dataModifyMap;
    }

    /**
     * Returns true when the JSON has no "open" key, so installs stay enabled by default.
     */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Returned exactly as read from "condition_must_field", with no splitting or checks.
     */
    public String getConditionMustField() {
        return conditionMustField;
    }

    public void setConditionMustField(String conditionMustField) {
        this.conditionMustField = conditionMustField;
    }
}
