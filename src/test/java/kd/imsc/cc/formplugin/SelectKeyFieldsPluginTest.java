/*
 * Opens cc_select_keyfields as the child of a blank page, for entity test_form_keyentity with
 * ",number" preselected, and checks what the page hands back to its close callback. The callback
 * stores each return under its action id in returned, so the map stays empty as long as the page
 * stays open.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

class SelectKeyFieldsPluginTest {

    /**
     * JUnit creates a new test instance for each method, so each test starts with an empty map.
     */
    private final Map<String, Object> returned = new HashMap<>();

    private BillView open() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_select_keyfields");
        param.setCustomParam("entityNumber", "test_form_keyentity");
        // Key fields travel as a comma-joined string with a leading comma, the same form the
        // selection takes later (",number,name").
        param.setCustomParam("keyfields", ",number");
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent evt) {
                returned.put(evt.getActionId(), evt.getReturnData());
            }
        }, "keyFieldClose"));
        BillView parent = BillView.open(new FormShowParameter());
        parent.showForm(param);
        return parent.getChildren().get(0);
    }

    @Test
    void chosenKeyFieldsReturnWithTheirDisplayNames() {
        BillView view = open();
        ComboEdit keyFields = view.getControl("keyfields");
        // The combo offers the entity's fields as value=caption, in this order.
        assertEquals(Arrays.asList("id=内码", "number=编码", "name=名称", "org=组织"), keyFields.getComboItems().stream()
                .map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(",number", view.getModel().getValue("keyfields"));

        view.changeValue("keyfields", ",number,name");
        view.click("btnok");

        Map<?, ?> result = (Map<?, ?>) returned.get("keyFieldClose");
        assertEquals(",number,name", result.get("keyField"));
        // The display names are the captions of the chosen values joined with commas, in the
        // chosen order: ",number,name" gives "编码,名称".
        assertEquals("编码,名称", result.get("displayName"));
        assertTrue(view.isClosed());
    }

    @Test
    void okWithNothingChosenKeepsThePageOpen() {
        BillView view = open();
        // With nothing chosen, btnok neither closes the page nor triggers the callback.
        view.changeValue("keyfields", "");
        view.click("btnok");
        assertFalse(view.isClosed());
        assertTrue(returned.isEmpty());
    }
}
