/*
 * Handles the OK button of the score page. It sends the package number from the page parameters
 * and the entered score through GcpManager.invoke under the name score. On success it passes a
 * flag back to the parent page and closes.
 */
package kd.imsc.cc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * 内容包评分页面：把评分提交到云内容中心，提交成功后返回 submitSuccess
 */
public class ResourceScorePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("pkgNum", this.getView().getFormShowParameter().getCustomParam("form_key_billno"));
        params.put("score", this.getModel().getValue("score"));
        BizOperationResult result = GcpManager.invoke("score", params);
        // Comparing against Boolean.TRUE also treats a null success as a failure. In that case the
        // page stays open and shows the returned message.
        if (!Boolean.TRUE.equals(result.getSuccess())) {
            this.getView().showErrorNotification(result.getMessage());
            return;
        }
        // The parent receives the submitSuccess entry as the text true, not as a boolean.
        Map<String, Object> returnData = new HashMap<>(1);
        returnData.put("submitSuccess", "true");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
