/*
 * Builds, saves, counts and uploads install-log records of entity cc_installlog for
 * content-package installs. convertInstallLogObj turns one package's per-sub-package results into
 * an unsaved log object with entry rows and an overall status. saveDataPackageInstallInfo persists
 * that object and returns its id, and sendInstallLogToGcp posts a summary through GcpManager.
 * getDataPackageInstallCount reads the saved logs back and counts matching entry rows. Status
 * codes are shared across methods: 1 success, 2 failure, 3 partial success.
 */
package kd.imsc.cc.business.install.log;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * @Description 保存内容包加载记录
 */
public class DataPackageInstallLogHelper {

	private static final Log LOGGER = LogFactory.getLog(DataPackageInstallLogHelper.class);

	private DataPackageInstallLogHelper() {
		// Throwing here blocks instantiation even through reflection; all members are static.
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * @Description 根据过滤条件，获取日志成功/失败个数
	 */
	public static int getDataPackageInstallCount(String pId, String subDataId, int status) {
		// A missing package or sub-package id returns 0 without querying.
		if (StringUtils.isEmpty(pId) || StringUtils.isEmpty(subDataId)) {
			return 0;
		}
		QFilter[] filters = new QFilter[]{new QFilter("pid","=",pId)};
		// Every saved log for the package is read, so the count spans all install runs of it, not
		// just the latest.
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("cc_installlog", filters);
		if (Objects.isNull(resultMap) || resultMap.isEmpty()) {
			return 0;
		}
		// An AtomicInteger is used because the lambda cannot reassign a local int.
		AtomicInteger count = new AtomicInteger();
		resultMap.values().forEach(logObj -> {
			DynamicObjectCollection collection = logObj.getDynamicObjectCollection("sub_install_entry");
			if (Objects.isNull(collection) || collection.isEmpty()) {
				return;
			}
			for (DynamicObject subInstallObj : collection) {
				// 校验子包
				if (!subDataId.equals(subInstallObj.getString("subtitle"))) {
					continue;
				}
				if (subInstallObj.getInt("substatus") == status) {
					count.getAndIncrement();
				}
			}
		});
		return count.get();
	}
	
	/**
	 * @Description 保存内容包加载
	 */
	public static String saveDataPackageInstallInfo(DynamicObject installDyObj) {
        // Every failure path returns an empty string instead of an id, so callers test for ""
        // rather than null.
        if (Objects.isNull(installDyObj)) {
            return "";
        }
		OperationResult operationResult = SaveServiceHelper.saveOperate("cc_installlog",
				new DynamicObject[]{installDyObj}, OperateOption.create());
		if (Objects.isNull(operationResult) || !operationResult.isSuccess() || CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
			return "";
		}
		// Only one object is saved, so the first success id is its primary key.
		return operationResult.getSuccessPkIds().get(0).toString();
	}

	/**
	 * @Description 将内容包加载结果，转为日志对象
	 */
	public static DynamicObject convertInstallLogObj(DataPackageInputModel inputModel, String msg,
													 Map<SubDataConfigureInfo, SubDataInstallResult> installResultMap,
													 long startTime, long endTime) {
		// On bad input the method logs the arguments and returns null, which callers must check
		// before saving.
		if (Objects.isNull(inputModel) || StringUtils.isEmpty(msg) || Objects.isNull(installResultMap) || installResultMap.isEmpty()) {
			LOGGER.error("内容包加载记录日志异常|inputModel：{}|msg：{}|installResultMap：{}",
					JSON.toJSONString(inputModel),
					msg,
					JSON.toJSONString(installResultMap));
			return null;
		}
		// 单据标识翻译
		Map<String, String> billNameMap = inputModel.getObjInfoMap();
		DynamicObject installLog = BusinessDataServiceHelper.newDynamicObject("cc_installlog");
		// The log number comes from the code rule configured for cc_installlog.
		installLog.set("logno", CodeRuleServiceHelper.getNumber("cc_installlog", installLog, null));
		installLog.set("pid", inputModel.getId());
		installLog.set("pname", inputModel.getName());
		installLog.set("duration", CommonUtils.getUsedTime(startTime, endTime));
		installLog.set("starttime", new Date(startTime));
		installLog.set("endtime", new Date(endTime));
		installLog.set("logcreater", RequestContext.get().getCurrUserId());
		installLog.set("installmsg_tag", msg);
		int successCount = 0, failCount = 0, partSuccessCount = 0;
		DynamicObjectCollection subInstallEntries = installLog.getDynamicObjectCollection("sub_install_entry");
		if (Objects.nonNull(installResultMap) && !installResultMap.isEmpty()) {
			Set<Map.Entry<SubDataConfigureInfo, SubDataInstallResult>> entrySet = installResultMap.entrySet();
			for (Map.Entry<SubDataConfigureInfo, SubDataInstallResult> entry : entrySet) {
				SubDataInstallResult result = entry.getValue();
				SubDataConfigureInfo configureInfo = entry.getKey();
				// A null result counts as a failure but adds no entry row, so subfailsize can
				// exceed the number of failed rows.
				if (Objects.isNull(result)) {
					failCount++;
					continue;
				}
				DynamicObject subInstallObj = subInstallEntries.addNew();
				int subStatus = 0;
				// Classification example: total 10 with 4 failed and not successful gives 6 > 0,
				// so partial (3); total 5 with 5 failed gives 0, so failure (2).
				if (result.isSuccess()) {
					successCount++;
					subStatus = 1;
				} else if (result.getTotal() - result.getFailed() > 0) {
					partSuccessCount++;
					subStatus = 3;
				} else {
					failCount++;
					subStatus = 2;
				}

				// The display name comes from the package's object-name map when it has the file
				// name, otherwise the file name itself.
				String billName = configureInfo.getFileName();
				if (Objects.nonNull(billNameMap) && billNameMap.containsKey(configureInfo.getFileName())) {
					billName = billNameMap.get(configureInfo.getFileName());
				}
				subInstallObj.set("subobj", billName);
				subInstallObj.set("subname", configureInfo.getInstallInfo().getFormId());
				subInstallObj.set("substatus", subStatus);
				subInstallObj.set("subtype", configureInfo.getFileName());
				subInstallObj.set("subtitle", configureInfo.getFileName());
				subInstallObj.set("subinstallstarttime", new Date(result.getStartTime()));
				// Start and end are the same timestamps passed to Date above, so the duration is
				// their raw difference.
				subInstallObj.set("subduration", result.getEndTime() - result.getStartTime());
				subInstallObj.set("successcount", result.getTotal() - result.getFailed());
				subInstallObj.set("failcount", result.getFailed());
				subInstallObj.set("subinstallmsg_tag", result.getReport());
			}
		}
		// Partial results are not added to either stored size; they only affect the overall
		// status.
		installLog.set("subsuccesssize", successCount);
		installLog.set("subfailsize", failCount);
		// Overall status: any partial, or a mix of successes and failures, gives 3; successes with
		// no failures gives 1; otherwise 2. For example, 2 successes and 1 failure give 3.
		int status = 2;
		if (partSuccessCount > 0) {
			status = 3;
		} else if (failCount > 0 && successCount > 0) {
			status = 3;
		}  else if (failCount == 0 && successCount > 0){
			status = 1;
		}
		installLog.set("status", status);
		return installLog;
	}

	/**
	 * @Description 日志同步至云端
	 */
	public static void sendInstallLogToGcp(DynamicObject logDyObj) {
		// Every exception is caught and only logged, so a failed upload never affects the install
		// or the saved log.
		try {
			Map<String, Object> params = new HashMap<>(6);
			params.put("lognunber", logDyObj.getString("logno"));
			params.put("number", logDyObj.getString("pid"));
			params.put("pkgname",logDyObj.getString("pname"));
			// A new formatter per call avoids sharing a SimpleDateFormat across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			params.put("installationstarttime", sdf.format(logDyObj.getDate("starttime")));
			List<Map<String, Object>> subPackage = new ArrayList<>(2);
			DynamicObjectCollection subCollection = logDyObj.getDynamicObjectCollection("sub_install_entry");
			// One map per entry row, carrying the object number, display name and sub-package
			// start time.
			for (DynamicObject sub : subCollection) {
				Map<String, Object> subMap = new HashMap<>();
				subMap.put("businessobjnumber", sub.getString("subname"));
				subMap.put("businessobjname", sub.getString("subobj"));
				subMap.put("loaddate", sdf.format(sub.getDate("subinstallstarttime")));
				subPackage.add(subMap);
			}
			params.put("subPackage", subPackage);
			BizOperationResult bizOperationResult = GcpManager.sendInstallLog(params);
			// A remote result that reports failure is logged with its full content; nothing is
			// retried.
			if (!bizOperationResult.getSuccess()) {
				LOGGER.error("云内容加载日志同步|远程异常|{}", JSON.toJSONString(bizOperationResult));
			}
		} catch (Exception e) {
			LOGGER.error("云内容加载日志同步|远程异常|{}", e.getMessage(), e);
		}
	}
}
