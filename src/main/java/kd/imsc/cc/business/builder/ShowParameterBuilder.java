/*
 * Builds platform show parameters for opening either a list or a form. Each builder sets the show
 * type and form identifiers first. Caption, custom plugin, custom params and, for lists, filters
 * or, for forms, a close callback are then applied only when they are present, so null or empty
 * arguments leave the parameter's own defaults alone. The five-argument form builder delegates to
 * the six-argument one with no callback.
 */
package kd.imsc.cc.business.builder;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class ShowParameterBuilder {

	/**
	 * 创建显示参数
	 *
	 * @param formId
	 * @param templateId
	 * @param showType
	 * @param customParams
	 * @param qFilterList
	 * @param caption
	 * @param custPlugin
	 * @return
	 */
	public static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType,
													  Map<String, Object> customParams,
													  List<QFilter> qFilterList, String caption, String custPlugin) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(showType);
		// The identifiers cross over here: templateId becomes the list's form id and formId
		// becomes its bill form id, so callers must pass them in that order.
		listShowParameter.setFormId(templateId);
		listShowParameter.setBillFormId(formId);

		if (!StringUtils.isEmpty(caption)) {
			listShowParameter.setCaption(caption);
		}
		// A null or empty filter list is skipped rather than set, so the list keeps whatever
		// filters its filter parameter already had.
		if (qFilterList != null && !qFilterList.isEmpty()) {
			listShowParameter.getListFilterParameter().setQFilters(qFilterList);
		}
		if (!StringUtils.isEmpty(custPlugin)) {
			listShowParameter.addCustPlugin(custPlugin);
		}
		if (customParams != null && !customParams.isEmpty()) {
			listShowParameter.setCustomParams(customParams);
		}

		return listShowParameter;
	}

	/**
	 * 创建表单显示参数
	 *
	 * @param formId
	 * @param showType
	 * @param customParams
	 * @param caption
	 * @param custPlugin
	 * @return
	 */
	public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin) {
		// A null callback makes the callback branch in the overload a no-op, so the opened form is
		// shown without a close callback.
		return formShowParameter(formId, showType, customParams, caption, custPlugin, null);
	}

	/**
	 * 创建表单显示参数
	 *
	 * @param formId
	 * @param showType
	 * @param customParams
	 * @param caption
	 * @param custPlugin
	 * @return
	 */
	public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin, CloseCallBack closeCallBack) {

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(showType);

		if (!StringUtils.isEmpty(caption)) {
			formShowParameter.setCaption(caption);
		}
		if (!StringUtils.isEmpty(custPlugin)) {
			formShowParameter.addCustPlugin(custPlugin);
		}
		if (customParams != null && !customParams.isEmpty()) {
			formShowParameter.setCustomParams(customParams);
		}
		//通过闭包回调方法
		if (closeCallBack != null) {
			formShowParameter.setCloseCallBack(closeCallBack);
		}

		return formShowParameter;
	}
}
