/*
 * Checks a user's permission items on a form and builds a localized message naming the form and
 * the first missing item; the overload taking a SubDataInstallResult records that message there.
 * hasImportPermission requires both the new and the modify item for the current user.
 * getMetaDisplayName reads field display names from entity metadata.
 */
package kd.imsc.cc.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 内容加载的权限校验及元数据显示名
 */
public class PermissionHelper {

    /**
     * 新增权限项
     */
    private static final String PERM_ITEM_NEW = "47156aff000000ac";

    /**
     * 修改权限项
     */
    private static final String PERM_ITEM_MODIFY = "4715a0df000000ac";

    private PermissionHelper() {
    }

    /**
     * 校验用户对单据的权限项，无权限时把原因写入安装结果
     *
     * @param userId   用户id
     * @param appId    应用id
     * @param formId   单据标识
     * @param entityId 授权实体标识（为空时取单据标识）
     * @param result   子包安装结果
     * @param items    权限项
     * @return 是否全部有权限
     */
    public static boolean checkPermissions(long userId, String appId, String formId, String entityId,
                                           SubDataInstallResult result, String... items) {
        // A null or empty entityId falls back to formId for the check, while the name in the
        // message always comes from formId's metadata.
        String permEntity = entityId == null || entityId.isEmpty() ? formId : entityId;
        Tuple<Boolean, String> checked = checkPermissions(userId, appId, permEntity,
                EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue(), items);
        // The error is written only on failure; a passing check leaves the result untouched.
        if (!checked.item1) {
            result.setError(checked.item2);
        }
        return checked.item1;
    }

    /**
     * 校验用户对单据的权限项
     *
     * @param userId     用户id
     * @param appId      应用id
     * @param formId     单据标识
     * @param entityName 单据名称（用于提示）
     * @param items      权限项
     * @return item1 是否全部有权限，item2 无权限时的提示
     */
    public static Tuple<Boolean, String> checkPermissions(long userId, String appId, String formId, String entityName,
                                                          String... items) {
        // Stops at the first item the user lacks, so the message names only that item. With no
        // items at all, the result is true with an empty message.
        for (String item : items) {
            if (!PermissionServiceHelper.checkPermission(userId, appId, formId, item)) {
                return new Tuple<>(false, String.format(ResManager.loadKDString("当前用户没有“%1$s”的操作权限（权限项：%2$s），请联系管理员授权。",
                        "PermissionHelper_0", "imsc-cc"), entityName, item));
            }
        }
        return new Tuple<>(true, "");
    }

    /**
     * 当前用户是否可引入该单据数据（新增及修改权限）
     *
     * @param formId 单据标识
     * @return 是否有权限
     */
    public static boolean hasImportPermission(String formId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // The app id comes from the form's metadata, and both the new and the modify item must
        // pass.
        return checkPermissions(UserServiceHelper.getCurrentUserId(), entityType.getAppId(), formId,
                entityType.getDisplayName().getLocaleValue(), PERM_ITEM_NEW, PERM_ITEM_MODIFY).item1;
    }

    /**
     * 获取单据字段的显示名
     *
     * @param formId 单据标识
     * @param keys   字段标识
     * @return key：字段标识，value：显示名（无显示名的字段不返回）
     */
    public static Map<String, String> getMetaDisplayName(String formId, Set<String> keys) {
        Map<String, String> displayNames = new HashMap<>(keys.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        for (String key : keys) {
            // Keys with no such property, or a property without a display name, are left out.
            // getKeyFieldMap in LoadPackageHelper then shows such keys by their key.
            IDataEntityProperty property = entityType.getProperties().get(key);
            LocaleString displayName = property == null ? null : property.getDisplayName();
            if (displayName != null) {
                displayNames.put(key, displayName.getLocaleValue());
            }
        }
        return displayNames;
    }
}
