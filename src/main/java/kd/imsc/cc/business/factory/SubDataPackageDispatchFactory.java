/*
 * Picks the sub-package handler for an install: a new default handler for the JSON or EXCEL
 * install way, or a handler created by reflection from a plugin class name. Every call creates a
 * new handler.
 */
package kd.imsc.cc.business.factory;

import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.business.install.excel.ExcelSubPackageHandlerImpl;
import kd.imsc.cc.business.install.json.JsonSubPackageHandlerImpl;
import kd.imsc.cc.common.enums.InstallWay;
import kd.imsc.cc.common.exception.CcBizException;

/**
 * 子包处理器分发工厂
 */
public class SubDataPackageDispatchFactory {

    private SubDataPackageDispatchFactory() {
    }

    /**
     * 按通用安装方式获取子包处理器
     *
     * @param installWay 安装方式
     * @return JSON、EXCEL 的默认处理器，其他安装方式返回 null
     */
    public static ISubPackageHandler getSubDataPackageWithInstallWay(InstallWay installWay) {
        // Any install way other than JSON and EXCEL returns null, so callers of this method must
        // check for null.
        if (installWay == InstallWay.JSON) {
            return new JsonSubPackageHandlerImpl();
        }
        if (installWay == InstallWay.EXCEL) {
            return new ExcelSubPackageHandlerImpl();
        }
        return null;
    }

    /**
     * 按插件类名创建子包处理器
     *
     * @param className 处理器类全名
     * @return 子包处理器
     * @throws CcBizException 类不存在、无法创建或不是子包处理器
     */
    public static ISubPackageHandler getSubDataPackageWithClassName(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // A class that does not implement ISubPackageHandler is rejected before instantiation,
            // which keeps the cast below from failing.
            if (!ISubPackageHandler.class.isAssignableFrom(clazz)) {
                throw new CcBizException(className + " is not a sub-package handler");
            }
            return (ISubPackageHandler) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class, no callable no-argument constructor, or a constructor that throws
            // all end up here and are rethrown with the class name and the cause.
            throw new CcBizException(className, e);
        }
    }
}
