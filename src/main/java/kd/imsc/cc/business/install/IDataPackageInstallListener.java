package kd.imsc.cc.business.install;

import java.util.List;
import java.util.Map;

import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 内容包安装事件监听器
 */
public interface IDataPackageInstallListener {

    /**
     * 内容包信息：总包个数及子包个数
     */
    void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount);

    /**
     * 单个子包安装完成
     *
     * @param fileName      子包文件名（不含扩展名）
     * @param installResult 子包安装结果
     * @param subStatus     子包状态：1 成功，2 失败，3 部分成功
     */
    void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus);

    /**
     * 内容包安装完成
     *
     * @param installMsg 安装汇总信息
     * @param id         安装日志主键
     * @param status     安装状态
     * @param fileNames  已安装的子包文件名
     */
    void dataPackageInstallFinish(String installMsg, String id, int status, List<String> fileNames);

    /**
     * 安装失败
     */
    void dataPackageInstallFail(int code, String errMsg);

    /**
     * 预检查完成，返回各子包配置（key：子包文件名）供用户选择
     *
     * @return 用户选择结果，可为 null（安装时再通过 getDataPackageReplaceAsync 获取）
     */
    Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap);

    /**
     * 获取用户选择的子包及替换内容（key：子包文件名）
     */
    Map<String, DataPackageModifyResult> getDataPackageReplaceAsync();
}
