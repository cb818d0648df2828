package kd.imsc.cc.business.install;

import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 子包处理器：检查、修改及安装一个子数据包
 */
public interface ISubPackageHandler {

    /**
     * 子包文件检查
     *
     * @param configInfo 子包配置信息
     * @return 检查结果
     */
    SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo);

    /**
     * 按用户选择修改子包数据（基础资料替换）
     *
     * @param configInfo   子包配置信息
     * @param modifyResult 用户选择结果
     */
    void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult modifyResult);

    /**
     * 安装子包
     *
     * @param configInfo 子包配置信息
     * @param info       安装信息
     * @return 安装结果
     */
    SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info);

    /**
     * 子包为 zip 时检查阶段是否解压
     *
     * @return 是否解压
     */
    boolean isZipFileNeedUnzip();
}
