// Stand-in for the host platform (not the real kd.bos API): what a job page runs: the task class, its parameters, the page caption and the opener's close callback.
package kd.bos.form.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;

public class JobFormInfo {

    private String taskClassName;

    private Map<String, Object> params = new HashMap<>();

    private String caption;

    private CloseCallBack closeCallBack;

    public String getTaskClassName() {
        return taskClassName;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
