// Stand-in for the host platform (not the real kd.bos API): the job page: dispatch opens it from a page, runs its task to the end (in the caller's thread, under a new task id)
// and closes it with the task's result, which reaches the opener's close callback; a task that throws leaves an error
// notification on the job page and returns nothing.
package kd.bos.form.job;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

public class JobForm {

    private static final AtomicInteger TASK_SEQ = new AtomicInteger();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView parentView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_jobform");
        parameter.setCaption(info.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(info.getCloseCallBack());
        parentView.showForm(parameter);
        IFormView jobView = SessionManager.getCurrent().getViewNoPlugin(parameter.getPageId());
        try {
            AbstractJobTask task = (AbstractJobTask) Class.forName(info.getTaskClassName()).newInstance();
            jobView.returnDataToParent(task.execute("task-" + TASK_SEQ.incrementAndGet(), info.getParams()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            jobView.showErrorNotification(e.toString());
        }
        jobView.close();
    }
}
