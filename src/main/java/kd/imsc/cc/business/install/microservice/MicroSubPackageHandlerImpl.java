/*
 * Handles sub-packages installed the microservice way. File checks come from
 * AbstractSubPackageHandler. Every install call returns a failed result that counts one of one
 * item failed and names the file.
 */
package kd.imsc.cc.business.install.microservice;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 微服务安装方式的子包处理器（单例，无状态）。
 * 子包文件按通用规则检查；本环境没有承接微服务安装的服务，安装时记为失败子包。
 */
public class MicroSubPackageHandlerImpl extends AbstractSubPackageHandler {

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());
        result.setTotal(1);
        result.setFailed(1);
        return result.setError(String.format(ResManager.loadKDString("子包“%1$s”的安装方式“微服务”在当前环境不可用。",
                "MicroSubPackageHandlerImpl_0", "imsc-cc"), configInfo.getFileName()));
    }

    @Override
    public boolean isZipFileNeedUnzip() {
        // Zip sub-packages handled here stay packed during the check step.
        return false;
    }
}
