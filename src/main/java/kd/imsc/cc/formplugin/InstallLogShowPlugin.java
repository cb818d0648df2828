/*
 * Backs a child page that shows a large text passed by its parent and can send an edited value
 * back. initialize refuses to run without a parent page id, and when the lock param is true it
 * makes the page read-only. afterCreateNewData fills the text area from largeTextValue, and the OK
 * button returns the text area value to the parent and closes the page.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 日志显示窗体插件
 */
public class InstallLogShowPlugin extends AbstractFormPlugin {
    private String textAreaFieldKey = "textareafield";

    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        addClickListeners(new String[]{BTN_OK});
        // 若入口为当前静态页面，则关闭该页面并给出提示。
        if (this.getView().getFormShowParameter().getParentPageId() == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("本页面作为大文本编辑页面，不能单独打开。", "InstallLogShowPlugin_0", "imsc-cc", new Object[0]));
            this.getView().close();
            // Returning here skips the lock handling once the page is closing.
            return;
        }
        // The null check must come first, because the boolean cast would throw on a missing param.
        if (this.getView().getFormShowParameter().getCustomParam("lock") != null && (boolean)this.getView().getFormShowParameter().getCustomParam("lock")) {
            // 禁用文本框，隐藏确定按钮，修改取消按钮文本为关闭。
            this.getView().setEnable(Boolean.FALSE, new String[]{textAreaFieldKey});
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_OK});
            IClientViewProxy proxy =this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btncancel", "text",
                    ResManager.loadKDString("关闭", "InstallLogShowPlugin_1", "imsc-cc", new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 把子页面的入参自定义参数中的“largeTextValue”字段值赋值给页面上的大文本字段。
        this.getView().getModel().setValue(textAreaFieldKey, this.getView().getFormShowParameter().getCustomParams().get("largeTextValue"));
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        // Lowercasing with a fixed English locale keeps the match against the lowercase key
        // independent of the server's default locale.
        switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
            case BTN_OK:
                // 获取大文本字段值，将值回传到父页面，然后关闭该页面。
                Object obj = this.getView().getModel().getValue(textAreaFieldKey);
                this.getView().returnDataToParent(obj);
                this.getView().close();
                break;
            default:
                break;
        }
    }

}
