// Stand-in for the host platform (not the real kd.bos API): background task stop flags.
// Setting: stub.task.stop = comma-separated ids of tasks asked to stop.
package kd.bos.schedule.executor;

import java.util.Arrays;

public class TaskHelper {

    private TaskHelper() {
    }

    public static boolean isStop(String taskId) {
        return Arrays.asList(System.getProperty("stub.task.stop", "").split(",")).contains(taskId);
    }
}
