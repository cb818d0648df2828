/*
 * Holds the input for installing one content package. It is created either by fastjson through the
 * annotated constructor or in code through the nested Builder, and both routes end in the same
 * constructor. All six fields are final and set once, and the constructor stores each reference as
 * passed, so the object info map is the caller's own map, not a copy. There are no setters, so a
 * changed input needs a new object.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 内容包安装入参：内容包编码、名称、版本、来源类型、本地文件地址及子包文件与业务对象名称的对应关系
 */
public class DataPackageInputModel {

    /**
     * 内容包编码
     */
    private final String id;

    /**
     * 内容包名称
     */
    private final String name;

    /**
     * 内容包版本
     */
    private final String ver;

    /**
     * 内容包来源类型（localtab：本地内容包）
     */
    private final String type;

    /**
     * 本地内容包文件地址
     */
    private final String resourceFileUrl;

    /**
     * 子包信息，key：子包文件名，value：业务对象名称
     */
    private final Map<String, String> objInfoMap;

    /**
     * fastjson calls this constructor because the fields are final and have no setters. Each
     * JSONField name must match the JSON key exactly, or that argument does not receive the key's
     * value.
     */
    @JSONCreator
    public DataPackageInputModel(@JSONField(name = "id") String id, @JSONField(name = "name") String name,
                                 @JSONField(name = "ver") String ver, @JSONField(name = "type") String type,
                                 @JSONField(name = "resourceFileUrl") String resourceFileUrl,
                                 @JSONField(name = "objInfoMap") Map<String, String> objInfoMap) {
        this.id = id;
        this.name = name;
        this.ver = ver;
        this.type = type;
        this.resourceFileUrl = resourceFileUrl;
        this.objInfoMap = objInfoMap;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVer() {
        return ver;
    }

    public String getType() {
        return type;
    }

    public String getResourceFileUrl() {
        return resourceFileUrl;
    }

    public Map<String, String> getObjInfoMap() {
        return objInfoMap;
    }

    @Override
    public String toString() {
        // The map is printed through its own toString, so every sub-package file name and business
        // object name appears inline in the text.
        return "DataPackageInputModel{id='" + id + "', name='" + name + "', ver='" + ver + "', type='" + type
                + "', resourceFileUrl='" + resourceFileUrl + "', objInfoMap=" + objInfoMap + '}';
    }

    /**
     * 安装入参构建器
     */
    public static class Builder {
        /**
         * Each builder field starts as null, and build does no checks. Any setter that is not
         * called leaves the matching field of the built model null.
         */
        private String id;
        private String name;
        private String ver;
        private String type;
        private String resourceFileUrl;
        private Map<String, String> objInfoMap;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder ver(String ver) {
            this.ver = ver;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder resourceFileUrl(String resourceFileUrl) {
            this.resourceFileUrl = resourceFileUrl;
            return this;
        }

        public Builder objInfoMap(Map<String, String> objInfoMap) {
            this.objInfoMap = objInfoMap;
            return this;
        }

        /**
         * Each call creates a new model from the current builder values, so one builder can
         * produce several models. The same map reference is passed on to each of them.
         */
        public DataPackageInputModel build() {
            return new DataPackageInputModel(id, name, ver, type, resourceFileUrl, objInfoMap);
        }
    }
}
