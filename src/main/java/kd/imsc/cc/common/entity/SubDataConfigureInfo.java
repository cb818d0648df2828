/*
 * Describes one configuration item of a data package as fastjson binds it. Each @JSONField maps a
 * lowercase or snake_case JSON key to a field. Fields without the annotation, namely
 * fileDirectory, plugin and synMode, bind by their own names. Install details sit in a nested
 * SubDataInstallInfo, and free-form values read from "custparam_tag" go into dataTransferMap. The
 * only logic is in getInstallCode, which zero-pads numeric codes. The default code "00.00.000" is
 * not numeric, so it passes through unchanged.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 单据配置对象
 */
public class SubDataConfigureInfo {
    /**
     * 安装方式
     */
    @JSONField(name ="install_way")
    private int installWay;
    /**
     * 配置项名称
     */
    @JSONField(name ="configitemname")
    private String configItemName;
    /**
     * 数据文件名
     */
    @JSONField(name ="filename")
    private String fileName;
    /**
     * 数据文件目录
     */
    private String fileDirectory;

    /**
     * 安装代码
     */
    @JSONField(name ="install_code")
    private String installCode="00.00.000";
    /**
     * 安装信息
     */
    @JSONField(name ="install_info")
    private SubDataInstallInfo installInfo;
    /**
     * 钩子插件
     */
    private String plugin;
    /**
     * 同步类型
     */
    private int synMode;

    /**
     * 组件类型信息
     */
    @JSONField(name ="dy_type")
    private String dyType;

    /**
     * Read from the JSON key "packtype".
     */
    @JSONField(name ="packtype")
    private String packType;
    /**
     * 存储数据迁移中传递的参数
     */
    @JSONField(name ="custparam_tag")
    private Map<String, Object> dataTransferMap;


    public void setPackType(String packType) {
        this.packType = packType;
    }

    public String getPackType() {
        return packType;
    }

    public int getInstallWay() {
        return installWay;
    }

    public void setInstallWay(int installWay) {
        this.installWay = installWay;
    }

    public String getConfigItemName() {
        return configItemName;
    }

    public void setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public SubDataInstallInfo getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(SubDataInstallInfo installInfo) {
        this.installInfo = installInfo;
    }

    /**
     * 纯数字的安装代码补零为6位，否则原样返回
     */
    public String getInstallCode() {
        // Integer.valueOf parses the stored code, and %06d left-pads it with zeros to width 6. So
        // "12" gives "000012", and "1234567" stays "1234567" because padding never truncates. A
        // negative value such as "-5" gives "-00005", since the sign counts toward the width.
        try {
            return String.format("%06d", Integer.valueOf(installCode));
        } catch (Exception e) {
            // This branch catches every parse failure and returns the raw stored value. That
            // covers dotted codes like the default "00.00.000", values outside int range, and a
            // null code, for which null is returned.
            return installCode;
        }
    }

    public void setInstallCode(String installCode) {
        this.installCode = installCode;
    }

    public int getSynMode() {
        return synMode;
    }

    public void setSynMode(int synMode) {
        this.synMode = synMode;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getDyType() {
        return dyType;
    }

    public void setDyType(String dyType) {
        this.dyType = dyType;
    }

    public Map<String, Object> getDataTransferMap() {
        return dataTransferMap;
    }

    public void setDataTransferMap(Map<String, Object> dataTransferMap) {
        this.dataTransferMap = dataTransferMap;
    }
}
