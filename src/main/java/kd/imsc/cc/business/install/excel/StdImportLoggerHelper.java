/*
 * Tracks a standard import run through a bos_importlog record. createImportLog saves a new record
 * in the waiting state and returns its key. wait2ImportEnd polls that record until it reaches a
 * final state, the import page closes, time runs out or the thread is interrupted.
 * parseExcelImportResult then copies the counts into a SubDataInstallResult. The three calls share
 * nothing but the log key, so the key returned by createImportLog must be passed to both later
 * calls.
 */
package kd.imsc.cc.business.install.excel;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 标准引入日志（bos_importlog）：创建、等待引入结束、解析结果
 * <p>
 * 状态：0 等待，1 引入中，2 完成，3 中止（message 为原因）
 */
public class StdImportLoggerHelper {

    private static final String ENTITY_IMPORT_LOG = "bos_importlog";

    private static final String STATUS_WAIT = "0";

    private static final String STATUS_FINISHED = "2";

    private static final String STATUS_ABORTED = "3";

    /**
     * 最长等待时间（毫秒）
     */
    private static final long MAX_WAIT = 30L * 60 * 1000;

    /**
     * Polling every 200 ms for at most 30 minutes means up to about 9000 reads of the log record
     * in one wait.
     */
    private static final long POLL_INTERVAL = 200L;

    private StdImportLoggerHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 创建引入日志
     *
     * @param entityDisplayName 引入的业务对象名称
     * @return 日志id
     */
    public static Object createImportLog(String entityDisplayName) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_IMPORT_LOG);
        log.set("name", entityDisplayName);
        log.set("status", STATUS_WAIT);
        log.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The returned key is the only handle on this run; the other two methods load the record
        // again by it.
        return log.getPkValue();
    }

    /**
     * 等待引入结束
     *
     * @param logId  日志id
     * @param formId 业务对象标识
     * @param pageId 引入页面id
     * @return 正常结束为""，否则为未结束的原因
     */
    public static String wait2ImportEnd(Object logId, String formId, String pageId) {
        // The deadline is checked only after the status and page checks, so a log that has
        // finished just past the deadline is still reported as finished.
        long deadline = System.currentTimeMillis() + MAX_WAIT;
        while (true) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_IMPORT_LOG);
            // A log that cannot be loaded ends the wait at once, with a message naming the
            // business object.
            if (log == null) {
                return String.format(ResManager.loadKDString("“%s”的引入日志不存在。", "StdImportLoggerHelper_0",
                        "imsc-cc"), formId);
            }
            String status = log.getString("status");
            if (STATUS_FINISHED.equals(status)) {
                return "";
            }
            if (STATUS_ABORTED.equals(status)) {
                String reason = log.getString("message");
                // An aborted log without a message still yields a non-empty text, so callers can
                // tell every non-finished outcome from the empty success value.
                return StringUtils.isEmpty(reason) ? ResManager.loadKDString("引入中止。", "StdImportLoggerHelper_1",
                        "imsc-cc") : reason;
            }
            // A page that is no longer in the session cannot drive the import any further, so
            // waiting stops instead of running until the timeout.
            if (SessionManager.getCurrent().getViewNoPlugin(pageId) == null) {
                return ResManager.loadKDString("引入页面已关闭，引入未完成。", "StdImportLoggerHelper_2", "imsc-cc");
            }
            if (System.currentTimeMillis() > deadline) {
                return ResManager.loadKDString("引入超时。", "StdImportLoggerHelper_3", "imsc-cc");
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers higher up still see that the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                return ResManager.loadKDString("等待引入结束时被中断。", "StdImportLoggerHelper_4", "imsc-cc");
            }
        }
    }

    /**
     * 解析引入结果：总数、失败数；有失败时结果为失败并附上错误信息
     *
     * @param logId  日志id
     * @param result 子数据包执行结果
     */
    public static void parseExcelImportResult(Object logId, SubDataInstallResult result) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY_IMPORT_LOG);
        if (log == null) {
            result.setError(ResManager.loadKDString("引入日志不存在。", "StdImportLoggerHelper_5", "imsc-cc"));
            return;
        }
        // Success is only ever set to false here, never to true, so with no failed rows the result
        // keeps whatever success state it already had.
        result.setTotal(log.getInt("total"));
        result.setFailed(log.getInt("failed"));
        if (log.getInt("failed") > 0) {
            result.setSuccess(false);
            result.append(StringUtils.isEmpty(log.getString("message")) ? "" : log.getString("message"));
        }
    }
}
