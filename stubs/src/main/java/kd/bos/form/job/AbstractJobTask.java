// Stand-in for the host platform (not the real kd.bos API): a task a job page runs; what execute returns is handed to the job page's close callback.
package kd.bos.form.job;

import java.util.Map;

public abstract class AbstractJobTask {

    /**
     * Runs the job.
     *
     * @param taskId the job's task id (kd.bos.schedule.executor.TaskHelper.isStop tells whether it was asked to stop)
     * @param params the job's parameters
     * @return the job's result
     */
    public abstract Object execute(String taskId, Map<String, Object> params);
}
