/*
 * Maps a plugin class name into this package, so the class is looked up under its simple name
 * here.
 */
package kd.imsc.cc.business.install.plugin;

import kd.bos.util.StringUtils;

/**
 * 该适配器帮助类仅用于将旧版的自定义插件路径适配到当前插件包中.
 */
public class PluginAdapterHelper {

    private PluginAdapterHelper() {
    }

    /**
     * 插件路径适配：已在本包下的类名原样返回，否则取简单类名并加本包前缀.
     *
     * @param pluginName 插件名
     * @return 适配后的插件路径
     */
    public static String pluginAdapter(String pluginName) {
        if (StringUtils.isEmpty(pluginName)) {
            return pluginName;
        }
        String packageName = PluginAdapterHelper.class.getPackage().getName();
        if (pluginName.startsWith(packageName)) {
            return pluginName;
        }
        String[] split = pluginName.split("\\.");
        // Example: a.b.MyPlugin becomes this package's name followed by ".MyPlugin". A name
        // without dots simply gets the package prefix.
        return packageName.concat(".").concat(split[split.length - 1]);
    }
}
