/*
 * Rewrites a plugin class name so that it points into this package. A name that already starts
 * with this package is returned unchanged, and any other name keeps only its simple class name
 * under this package.
 */
package kd.imsc.cc.business.install.json;

import kd.bos.util.StringUtils;

/**
 * 该适配器帮助类仅用于解决将旧版的插件适配到新的插件中.
 */
public class JsonAdapterHelper {
    /**
     * 插件路径适配.
     *
     * @param pluginName 插件名
     * @return 适配后的插件路径
     */
    public static String pluginAdapter(String pluginName) {
        String succClassPath;
        // 原插件路径判空
        if (StringUtils.isEmpty(pluginName)) {
            // A null or empty name is returned as it is.
            return pluginName;
        }
        // 新插件路径包名
        String packageName = JsonAdapterHelper.class.getPackage()
                .getName();
        // This is a plain prefix check on the package name.
        if (pluginName.startsWith(packageName)) {
            // 路径已经转换，直接返回
            return pluginName;
        } else {
            // 未转换，加前缀
            String[] split = pluginName.split("\\.");
            // For example, "x.y.BillTypeImpl" becomes
            // "kd.imsc.cc.business.install.json.BillTypeImpl", and a name with no dots is used
            // whole.
            succClassPath = packageName.concat(".")
                    .concat(split[split.length - 1]);
        }

        return succClassPath;
    }
}
