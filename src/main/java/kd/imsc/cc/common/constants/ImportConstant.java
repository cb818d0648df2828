/*
 * Holds the shared string keys and mode values used when importing migrated data, such as import
 * modes, file-name and URL keys, and the attachment naming parts. The class has no state and no
 * behaviour beyond one method that returns a localized error-message template.
 */
package kd.imsc.cc.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入参数常量
 */
public class ImportConstant {

    // 覆盖新增
    public static final String NEW = "new";
    // 按编码覆盖新增
    public static final String OVERRIDENEW = "overridenew";
    // 覆盖
    public static final String OVERRIDE = "override";
    // 标准导入
    public static final String STANDARD_IMPORT = "excel";
    // 自定义页面
    public static final String CUSTOM_IMPORT = "custom";
    // 序列化导入
    public static final String SERIALIZED_IMPORT = "json";
    //微服务
    public static final String MICRO_SERVICE = "microService";
    // 新增
    public static final String NEW_DATA = "new_data";
    // 新增
    public static final String NEW_DATA_CHN = "new_data_chn";
    // 新增
    public static final String NEW_DATA_NUMBER = "new_data_number";
    // 对比字段
    public static final String FIELD = "fields";
    // 导入列表
    public static final String TARGET_FORMID = "target_formId";
    // 业务对象或是报表显示名称
    public static final String DISPLAY_NAME = "display_name";
    // 表单类型
    public static final String ENTITY_TYPE = "entityType";
    // 基础资料类型
    public static final String BD = "bd";
    // 业务对象或报表数据
    public static final String DATA = "data";
    // json和文件名
    public static final String FILE_NAME = "fileName";
    // json 路径
    public static final String URL = "url";
    // 附件存储的json文件后缀
    public static final String ATTACH_FILE_SUFFIX = "_attach.json";
    // 附件到的目录
    public static final String ATTACH_DIR_SUFFIX = "attach";
    // 附件url路径前缀
    public static final String ATTACH_FILENAME_PREFIX = ATTACH_DIR_SUFFIX + "/";
    // 附件模板的url key
    public static final String ATTACH_TEM_URL = "attTemUrl";

    /**
     * Loads the text from ResManager under key "CommonConstant_10" in the "imsc-cc" resource group
     * on every call instead of caching it. The text holds one %s placeholder, so the caller must
     * pass it through String.format with exactly one argument. Used unformatted, the literal "%s"
     * stays in the message.
     */
    public static String getImportFileErrorTip() {
        return ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_10", "imsc-cc", new Object[0]);
    }
}
