/*
 * Maps the numeric install type from a sub-package configuration to one of four install ways. Each
 * way carries a display name taken from ImportConstant.
 */
package kd.imsc.cc.common.enums;

import kd.imsc.cc.common.constants.ImportConstant;

/**
 * 子包安装方式
 */
public enum InstallWay {
    /**
     * 序列化导入（通用）
     */
    JSON(1, ImportConstant.SERIALIZED_IMPORT),
    /**
     * 标准引入（通用）
     */
    EXCEL(2, ImportConstant.STANDARD_IMPORT),
    /**
     * 自定义插件
     */
    CUSTOM_PLUGIN(3, ImportConstant.CUSTOM_IMPORT),
    /**
     * 微服务
     */
    MICRO_SERVICE(4, ImportConstant.MICRO_SERVICE);

    private final int type;

    private final String wayName;

    InstallWay(int type, String wayName) {
        this.type = type;
        this.wayName = wayName;
    }

    public String getWayName() {
        return wayName;
    }

    /**
     * 按安装方式类型查找
     *
     * @param type 子包配置的安装方式
     * @return 安装方式，未知类型返回 null
     */
    public static InstallWay findInstallWayWithType(int type) {
        // Scans the four constants in turn. For example, type 2 returns EXCEL, while 0 or 5
        // matches nothing and returns null, so callers must handle an unknown type.
        for (InstallWay way : values()) {
            if (way.type == type) {
                return way;
            }
        }
        return null;
    }
}
