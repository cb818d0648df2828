/*
 * Builds the filter for the cloud content list from the page's custom parameters and passes it to
 * ResourceListDataProvider before the list data provider is created. When favorites are requested,
 * it also sends the current user's favorite numbers as a JSON array.
 */
package kd.imsc.cc.formplugin;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imsc.cc.formplugin.helper.CollectHelper;

/**
 * 云内容列表插件：列表数据由云端查询（ResourceListDataProvider），过滤条件取自页面参数
 */
public class ResourceListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ResourceListDataProvider.Param param = new ResourceListDataProvider.Param();
        param.setIndustry(getParam("industryNum"));
        param.setDomain(getParam("domainNum"));
        param.setThemeNum(getParam("themeNum"));
        param.setSupportLang(getParam("supportLangNum"));
        param.setCountry(getParam("countryNum"));
        param.setSchemeFilter(getParam("schemeFilter"));
        // 我的收藏：当前用户收藏的内容编码作为收藏过滤条件
        if ("true".equals(getParam("collectFilter"))) {
            // Only the exact text true turns this on. The numbers go as JSON text, for example
            // ["A1","B2"], and a user with no favorites sends [].
            param.setCollectFilter(JSON.toJSONString(CollectHelper.getCollectNumbers(RequestContext.get().getCurrUserId())));
        }
        args.setListDataProvider(new ResourceListDataProvider(param, this.getView()));
    }

    private String getParam(String key) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Objects.toString maps a missing parameter to an empty string, so every filter setter
        // receives non-null text.
        return Objects.toString(showParameter.getCustomParam(key), "");
    }
}
