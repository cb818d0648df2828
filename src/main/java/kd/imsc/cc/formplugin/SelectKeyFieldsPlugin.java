/*
 * Page for picking the key fields of the entity passed in the "entityNumber" custom parameter,
 * returning the choice to the calling form. On creation it fills the selectable items through
 * LoadPackageHelper and preloads the caller's "keyfields" value. Clicking btnok turns the
 * selection into a map and returns it.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.cc.business.helper.LoadPackageHelper;

/**
 * 主键字段选择页面
 *
 */
public class SelectKeyFieldsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btnok"});
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        LoadPackageHelper.setKeyFieldItems(this.getView(), entityNumber);
        String keyFieldsEntry = (String)this.getView().getFormShowParameter().getCustomParam("keyfields");
        this.getModel().setValue("keyfields", keyFieldsEntry);

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        if (StringUtils.equals(controlKey, "btnok")) {
            String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
            String keyFields = (String)this.getModel().getValue("keyfields");
            Map<String, Object> keyFieldMap = LoadPackageHelper.getKeyFieldMap(entityNumber, keyFields);
            // An empty map keeps the page open and returns nothing to the parent.
            if (!keyFieldMap.isEmpty()) {
                this.getView().returnDataToParent(keyFieldMap);
                this.getView().close();
            }
        }
    }
}
