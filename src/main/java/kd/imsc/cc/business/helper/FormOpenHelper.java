/*
 * Opens a business object in a new main tab: a dynamic form opens as itself, and any other form
 * type opens as a list built on the bos_list template.
 */
package kd.imsc.cc.business.helper;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.cc.business.builder.ShowParameterBuilder;

/**
 * 打开业务对象页面
 */
public class FormOpenHelper {

    private static final String FORM_TYPE_DYNAMIC = "bos_dynamicform";

    private static final String LIST_TEMPLATE = "bos_list";

    private FormOpenHelper() {
    }

    /**
     * 在新页签打开业务对象：动态表单打开表单本身，其他类型（单据、基础资料等）打开其列表
     *
     * @param plugin   发起打开的插件
     * @param formId   业务对象标识
     * @param formType 表单类型
     */
    public static void openBusinessForm(AbstractFormPlugin plugin, String formId, String formType) {
        // Only the exact type "bos_dynamicform" opens the form itself; any other value, including
        // null, opens a list.
        if (FORM_TYPE_DYNAMIC.equals(formType)) {
            plugin.getView().showForm(ShowParameterBuilder.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null));
        } else {
            plugin.getView().showForm(ShowParameterBuilder.listShowParameter(formId, LIST_TEMPLATE, ShowType.MainNewTabPage,
                    null, null, null, null));
        }
    }
}
