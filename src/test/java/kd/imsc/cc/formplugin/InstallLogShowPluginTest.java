/*
 * Tests cc_installlogshow, a large-text page that needs its "lock" and "largeTextValue" parameters
 * from an opener. Opened alone, it shows an error and closes. With lock true, the text is
 * read-only, OK is hidden, cancel reads "关闭", and closing returns null. Otherwise, OK closes the
 * page and returns the edited text to the opener's close callback, under the action id "log".
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

class InstallLogShowPluginTest {

    /**
     * Holds the close-callback events; JUnit makes a new instance for each test, so the list
     * starts empty each time.
     */
    private final List<ClosedCallBackEvent> returned = new ArrayList<>();

    /**
     * Opens a blank parent and shows the page from it, so the close callback reaches the anonymous
     * plugin; passing null as lock leaves the text editable.
     */
    private BillView openFromParent(Object lock, String text) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_installlogshow");
        param.setCustomParam("lock", lock);
        param.setCustomParam("largeTextValue", text);
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent evt) {
                returned.add(evt);
            }
        }, "log"));
        BillView parent = BillView.open(new FormShowParameter());
        parent.showForm(param);
        return parent.getChildren().get(0);
    }

    @Test
    void openedAloneShowsTheErrorAndCloses() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_installlogshow");
        BillView view = BillView.open(param);
        // Without parameters from an opener, the page closes itself while opening.
        assertTrue(view.isClosed());
        assertEquals("error: 本页面作为大文本编辑页面，不能单独打开。", view.getNotifications().get(0));
    }

    @Test
    void lockedPageShowsTheTextReadOnly() {
        BillView view = openFromParent(true, "第1批：共3条，成功3条。");
        assertEquals("第1批：共3条，成功3条。", view.getModel().getValue("textareafield"));
        assertFalse(view.isEnabled("textareafield"));
        assertFalse(view.isVisible("btnok"));
        assertEquals("关闭", view.getClientProperty("btncancel", "text"));
        // On the locked page, the disabled field rejects a value change with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> view.changeValue("textareafield", "改写"));
        view.click("btncancel");
        assertTrue(view.isClosed());
        // Cancel still fires the callback, but with no return data.
        assertEquals(null, returned.get(0).getReturnData());
    }

    @Test
    void editedTextReturnsToTheOpener() {
        BillView view = openFromParent(null, "旧文本");
        view.changeValue("textareafield", "新文本");
        view.click("btnok");
        assertTrue(view.isClosed());
        // The action id is the "log" given to the CloseCallBack.
        assertEquals("log", returned.get(0).getActionId());
        assertEquals("新文本", returned.get(0).getReturnData());
    }
}
