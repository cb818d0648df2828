/*
 * Records one choice for a sub-package: whether to install it, whether to replace data, and a
 * replacement map keyed by field. The two flags are fixed at construction, and only the map can
 * change afterwards.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 子包安装选择结果：是否安装、是否替换及替换内容（作为任务参数以 JSON 传递）
 */
public class DataPackageModifyResult {

    /**
     * 是否安装
     */
    private final boolean install;

    /**
     * 是否替换
     */
    private final boolean replace;

    /**
     * 替换内容，key：字段标识
     */
    private Map<String, Object> replaceRegMap;

    public DataPackageModifyResult(boolean install, boolean replace) {
        // Code-facing constructor. The replacement map starts as null and is filled later through
        // setReplaceRegMap.
        this(install, replace, null);
    }

    /**
     * Private, so outside code reaches it only through fastjson, which matches the JSON keys to
     * these JSONField names when the object is read back.
     */
    @JSONCreator
    private DataPackageModifyResult(@JSONField(name = "install") boolean install,
                                    @JSONField(name = "replace") boolean replace,
                                    @JSONField(name = "replaceRegMap") Map<String, Object> replaceRegMap) {
        this.install = install;
        this.replace = replace;
        this.replaceRegMap = replaceRegMap;
    }

    public boolean isInstall() {
        return install;
    }

    public boolean isReplace() {
        return replace;
    }

    public Map<String, Object> getReplaceRegMap() {
        return replaceRegMap;
    }

    public void setReplaceRegMap(Map<String, Object> replaceRegMap) {
        this.replaceRegMap = replaceRegMap;
    }
}
