/*
 * Backs the package-load page in two ways. First, it offers and labels an entity's key fields,
 * taking display names from entity metadata through PermissionHelper and falling back to the field
 * key, or a localized label for "id". Second, it warns about dependencies: it maps each unticked
 * row's billname to its display name, then walks each ticked row's entity type, entries included,
 * for base-data references that hit that map.
 */
package kd.imsc.cc.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 加载内容包页面辅助类：主键字段的选择与显示、子包之间的依赖提示
 */
public class LoadPackageHelper {

    /**
     * Key of the combo control on the key-field selection page.
     */
    private static final String KEY_FIELDS = "keyfields";

    private LoadPackageHelper() {
    }

    /**
     * 把实体的表头字段（不含分录与多选基础资料）作为主键字段页面“keyfields”的可选项
     *
     * @param view         主键字段选择页面
     * @param entityNumber 实体标识
     */
    public static void setKeyFieldItems(IFormView view, String entityNumber) {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Only header properties become items; entries and multi-select base data are skipped.
            // Each item shows the display name, or the key when there is none, and its value is
            // the property name.
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            items.add(new ComboItem(new LocaleString(displayName(property.getName(),
                    property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue())), property.getName()));
        }
        ComboEdit keyFieldsEdit = view.getControl(KEY_FIELDS);
        keyFieldsEdit.setComboItems(items);
    }

    /**
     * 主键字段与其显示名
     *
     * @param entityNumber 实体标识
     * @param keyFields    逗号分隔的主键字段，如“,number,name”
     * @return keyField：主键字段原值，displayName：逗号分隔的显示名；未选字段时为空
     */
    public static Map<String, Object> getKeyFieldMap(String entityNumber, String keyFields) {
        Map<String, Object> result = new HashMap<>(2);
        // Splits on commas, trims, drops blanks and keeps the first-seen order. For example,
        // ",number, name,number" becomes number, name.
        Set<String> keys = StringUtils.isBlank(keyFields) ? new LinkedHashSet<>() : Arrays.stream(keyFields.split(","))
                .map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));
        if (StringUtils.isBlank(entityNumber) || keys.isEmpty()) {
            // A blank entity or no usable key returns an empty map, which has neither keyField nor
            // displayName.
            return result;
        }
        Map<String, String> displayNames = PermissionHelper.getMetaDisplayName(entityNumber, keys);
        // keyField keeps the input text unchanged, leading comma included, while displayName is
        // rebuilt from the cleaned keys. It has one name per key in order, and a key without a
        // metadata name shows as the key itself.
        result.put("keyField", keyFields);
        result.put("displayName", keys.stream().map(key -> displayName(key, displayNames.get(key)))
                .collect(Collectors.joining(",")));
        return result;
    }

    /**
     * 勾选的子包引用了包内未勾选子包的实体时，给出依赖提示
     *
     * @param rows     加载页面的子包分录
     * @param selected 勾选的行号
     * @return 提示文本，没有依赖问题时为空
     */
    public static String getDependencyTip(DynamicObjectCollection rows, int[] selected) {
        Set<Integer> ticked = Arrays.stream(selected).boxed().collect(Collectors.toSet());
        Map<String, String> untickedNames = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            // Unticked rows are indexed by billname. Rows with a blank billname are ignored, and
            // when two unticked rows share a billname, the later row's name wins.
            String formId = rows.get(i).getString("billname");
            if (!ticked.contains(i) && StringUtils.isNotBlank(formId)) {
                untickedNames.put(formId, rowName(rows.get(i)));
            }
        }
        StringBuilder tip = new StringBuilder();
        for (int index : ticked) {
            DynamicObject row = rows.get(index);
            String formId = row.getString("billname");
            // Skips ticked rows with no billname, and every row once nothing is left unticked,
            // since no reference could then match.
            if (StringUtils.isBlank(formId) || untickedNames.isEmpty()) {
                continue;
            }
            Set<String> referenced = new HashSet<>();
            collectReferences(EntityMetadataCache.getDataEntityType(formId), referenced);
            for (String entity : referenced) {
                // A reference to the row's own entity is skipped. The references form a set, so
                // each ticked row yields at most one line per unticked entity, each line ending in
                // CRLF.
                if (!entity.equals(formId) && untickedNames.containsKey(entity)) {
                    tip.append(String.format(ResManager.loadKDString("“%1$s”引用了未勾选的“%2$s”。", "LoadPackageHelper_0",
                            "imsc-cc"), rowName(row), untickedNames.get(entity))).append("\r\n");
                }
            }
        }
        // The closing question is added only when at least one line was written, so the result
        // stays empty when there is no dependency problem.
        if (tip.length() > 0) {
            tip.append(ResManager.loadKDString("是否继续加载？", "LoadPackageHelper_1", "imsc-cc"));
        }
        return tip.toString();
    }

    /**
     * 依赖提示的标题
     */
    public static String getCheckDependTitle() {
        return ResManager.loadKDString("依赖项检查", "LoadPackageHelper_2", "imsc-cc");
    }

    /**
     * 字段的显示名：没有显示名的主键“id”显示为“内码”，其他字段显示字段标识
     */
    private static String displayName(String key, String name) {
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return "id".equals(key) ? ResManager.loadKDString("内码", "LoadPackageHelper_3", "imsc-cc") : key;
    }

    private static String rowName(DynamicObject row) {
        // Prefers the business object type and falls back to the source name when that is blank.
        String name = row.getString("businessobjecttype");
        return StringUtils.isBlank(name) ? row.getString("sourcename") : name;
    }

    private static void collectReferences(DynamicObjectType type, Set<String> referenced) {
        // Base data and multi-select base data each add their referenced entity id. Entries
        // recurse into their row type, so references inside nested entries are found too.
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                referenced.add(((BasedataProp) property).getBaseEntityId());
            } else if (property instanceof MulBasedataProp) {
                referenced.add(((MulBasedataProp) property).getBaseEntityId());
            } else if (property instanceof EntryProp) {
                collectReferences(((EntryProp) property).getItemType(), referenced);
            }
        }
    }
}
