// Stand-in for the host platform (not the real kd.bos API): the callback id and plug-in (instance, or class name on the page) a confirm box's answer goes to.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final AbstractFormPlugin plugin;

    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
        this.pluginName = plugin.getPluginName();
    }

    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.plugin = null;
        this.pluginName = pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getPluginName() {
        return pluginName;
    }
}
