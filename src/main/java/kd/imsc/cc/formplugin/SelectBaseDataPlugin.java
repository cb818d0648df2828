/*
 * Fills an entry grid from replacement-rule JSON passed in the page parameters, one row per field
 * key. On OK it looks up each entered number in the row's target entity. Both steps parse the same
 * parameter afresh, so the map returned to the parent is a new object with matched rules updated
 * and blank rows left as they came. Feature.OrderedField keeps the JSON key order, so the grid
 * rows follow it.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择替换数据页面：列出子包的替换规则，按输入的编码选定替换的基础资料，确定后把替换规则连同选定数据
 * （new_data、new_data_chn、new_data_number）返回加载页面
 */
public class SelectBaseDataPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (Map.Entry<String, Object> entry : replaceMap().entrySet()) {
            // Each rule value must be a JSON object, or this cast throws.
            JSONObject rule = (JSONObject) entry.getValue();
            DynamicObject row = rows.addNew();
            row.set("fieldkey", entry.getKey());
            row.set("display_name", rule.getString("display_name"));
            // The rule key is target_formId with a capital I, while the grid field is
            // target_formid.
            row.set("target_formid", rule.getString("target_formId"));
            row.set("new_data_number", rule.getString("new_data_number"));
            row.set("new_data_chn", rule.getString("new_data_chn"));
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        JSONObject replaceMap = replaceMap();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
            String number = row.getString("new_data_number");
            // Rows without a number are skipped, so their rules go back to the parent unchanged.
            if (StringUtils.isBlank(number)) {
                continue;
            }
            String entity = row.getString("target_formid");
            // Only id, number and name are loaded, matched by exact number. The first number that
            // is not found stops the confirmation with an error, leaves the page open and returns
            // nothing.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(entity, "id,number,name",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (data == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("没有编码为“%1$s”的“%2$s”。",
                        "SelectBaseDataPlugin_0", "imsc-cc"), number, row.getString("display_name")));
                return;
            }
            // Rows are matched back to rules through the field key written into each row when the
            // grid was filled.
            JSONObject rule = replaceMap.getJSONObject(row.getString("fieldkey"));
            // Example: entering 001 for a row whose target entity has that record stores the
            // record's primary key as new_data, its name as new_data_chn and 001 as
            // new_data_number.
            rule.put("new_data", data.getPkValue());
            rule.put("new_data_chn", data.getString("name"));
            rule.put("new_data_number", number);
        }
        this.getView().returnDataToParent(replaceMap);
        this.getView().close();
    }

    /**
     * Parses the parameter on every call, so each caller works on its own object.
     */
    private JSONObject replaceMap() {
        return JSON.parseObject((String) this.getView().getFormShowParameter().getCustomParam("form_key_replace_map"),
                Feature.OrderedField);
    }
}
