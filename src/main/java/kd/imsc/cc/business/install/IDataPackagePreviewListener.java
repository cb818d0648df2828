package kd.imsc.cc.business.install;

import java.util.Map;

import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;

/**
 * 内容包预览监听器
 */
public interface IDataPackagePreviewListener {

    /**
     * 预检查失败
     */
    void dataPackageInstallFail(int code, String errMsg);

    /**
     * 预检查完成，返回各子包配置（key：子包文件名）
     */
    Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap);
}
