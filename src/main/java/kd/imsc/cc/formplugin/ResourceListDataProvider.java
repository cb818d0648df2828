/*
 * Supplies a list view with content-package rows from ResourceListProxy instead of the rows the
 * base provider would load. getFilter merges the preset Param values with the list's current
 * QFilters into one string map. getData reads that map to fetch one page and copies each returned
 * ContentInfoModel onto a row of the list's own dynamic type. getRealCount reads the same map to
 * ask the proxy for the total. getData also writes the "isVisibleNoDataFlex" flag into the view's
 * page cache and shows error notifications there, so the view given to the constructor is state
 * the form reads back.
 */
package kd.imsc.cc.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentInfoModel;
import kd.imsc.cc.common.model.ContentListModel;
import kd.imsc.cc.formplugin.helper.CollectHelper;

/**
 * 情景化内容列表的数据Provider
 *
 */
public class ResourceListDataProvider extends ListDataProvider {

    private static final Log logger = LogFactory.getLog(ResourceListDataProvider.class);
    /**
     * Preset filter values given at construction; when null, getFilter starts every value from an
     * empty string.
     */
    Param myParam = null;
    /**
     * Keys of the map built by getFilter; getData and getRealCount read the same keys. The
     * favorites and scheme filters use the literal keys "collectFilter" and "schemeFilter" instead
     * of constants.
     */
    private static final String INDUSTRY_KEY = "typeNum1";
    private static final String DOMAIN_KEY = "typeNum2";

    private static final String THEME_KEY = "typeNum3";

    private static final String SUPPORT_LANG_KEY = "typeNum4";

    private static final String COUNTRY_KEY = "typeNum5";

    private static final String FILTER_KEY = "filterKey";

    /**
     * Receives the page-cache flag and error notifications from getData, and supplies the cached
     * business number and name to getFilter.
     */
    private IFormView formView;

    /**
     * Preset filter values: the five category numbers default to "", while the favorites and
     * scheme filters stay null until set. getData treats a null favorites filter like an absent
     * one.
     */
    public static class Param {
        String industryNum = "";

        String domainNum = "";

        String themeNum = "";

        String supportLangNum = "";

        String countryNum = "";

        String collectFilterStr;

        String schemeFilter;

        public String getSchemeFilter() {
            return schemeFilter;
        }

        public void setSchemeFilter(String schemeFilter) {
            this.schemeFilter = schemeFilter;
        }

        public String getCollectFilter() {
            return collectFilterStr;
        }

        public void setCollectFilter(String collectFilter) {
            this.collectFilterStr = collectFilter;
        }

        public void setIndustry(String industryNum) {
            this.industryNum = industryNum;
        }

        public String getIndustryNum() {
            return industryNum;
        }

        public void setDomain(String domainNum) {
            this.domainNum = domainNum;
        }

        public String getDomainNum() {
            return domainNum;
        }

        public void setThemeNum(String themeNum) {
            this.themeNum = themeNum;
        }

        public String getThemeNum() {
            return themeNum;
        }

        public String getSupportLangNum() {
            return supportLangNum;
        }

        public void setSupportLang(String supportLangNum) {
            this.supportLangNum = supportLangNum;
        }

        public String getCountryNum() {
            return countryNum;
        }

        public void setCountry(String countryNum) {
            this.countryNum = countryNum;
        }
    }

    /**
     * 构造函数
     *
     * @param param
     */
    public ResourceListDataProvider(Param param, IFormView view) {
        this.myParam = param;
        this.formView = view;
    }

    /**
     * Returns one page for the list. Any exception from the proxy call or the row mapping is
     * logged, shown on the view and turned into an empty collection, so it never reaches the
     * caller.
     */
    @Override// 获取数据
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection emptyRows = super.getData(0, 0);// 用空数据生成正确的动态对象类型
        try {
            // Converts the row offset to a zero-based page number: start 40 with limit 20 gives
            // page 2, and start 45 gives page 2 as well. A limit of 0 throws ArithmeticException,
            // which lands in the generic error branch below.
            int pageIndex = start / limit;
            // 获取参数
            Map<String, String> map = getFilter();
            String industry = map.get(INDUSTRY_KEY);
            String domainNum = map.get(DOMAIN_KEY);
            String theme = map.get(THEME_KEY);
            String supportLang = map.get(SUPPORT_LANG_KEY);
            String country = map.get(COUNTRY_KEY);
            String filterKey = map.get(FILTER_KEY);
            // 我的收藏查询条件
            String collectFilter = map.get("collectFilter");

            String schemeFilterStr = map.get("schemeFilter");

            // A favorites filter of "[]" means an empty favorites list, so the empty page is
            // returned without calling the proxy. A null or "" filter falls through to the proxy
            // call.
            if (collectFilter != null && collectFilter.equals("[]")) {
                return emptyRows;
            }
            // 查询内容和应用列表

            ContentListModel resourceListData = ResourceListProxy.getResourceListFromGcp(pageIndex, limit, industry,
                domainNum, theme, supportLang, country, filterKey, collectFilter, schemeFilterStr);
            // A missing result or list returns the empty page. Unlike the catch branches, this
            // leaves the isVisibleNoDataFlex flag as it was.
            if (resourceListData == null || resourceListData.getCloudList() == null) {
                return emptyRows;
            }
            DynamicObjectCollection rowsNewData =
                new DynamicObjectCollection(emptyRows.getDynamicObjectType(), null);

            List<ContentInfoModel> rowArr =
                resourceListData.getCloudList();

            for (ContentInfoModel row : rowArr) {
                // Each row is created with the template collection's dynamic type, so the template
                // stays empty. It is then added to rowsNewData, which is what gets returned.
                DynamicObject newDataRow = new DynamicObject(emptyRows.getDynamicObjectType());
                newDataRow.set("id", row.getContentId());
                newDataRow.set("name", row.getPkgName());
                newDataRow.set("billno", row.getPkgNumber());
                String content = row.getPkgSummery();
                // A non-empty summary gets a trailing CRLF; an empty or null summary is stored as
                // it is.
                if (!StringUtils.isEmpty(content)) {
                    content = content + "\r\n";
                }
                newDataRow.set("brief", content);
                newDataRow.set("re_score", row.getGrade());
                // Industry and classification text are cut to their first six characters, e.g.
                // "Manufacturing" becomes "Manufa"; null is stored as "".
                String adaIndustry = row.getAdaindustry() == null ? "" : row.getAdaindustry();
                if (StringUtils.isNotEmpty(adaIndustry) && adaIndustry.length() > 6) {
                    adaIndustry = adaIndustry.substring(0, 6);
                }
                newDataRow.set("industry", adaIndustry);
                Object domain = ResourceInfoUtil.getDomainFromList(row.getDomain());
                newDataRow.set("domain", domain);
                String classification = row.getClassification() == null ? "" : row.getClassification();
                if (StringUtils.isNotEmpty(classification) && classification.length() > 6) {
                    classification = classification.substring(0, 6);
                }
                newDataRow.set("typename", classification);
                newDataRow.set("create_org", row.getCreateTeam());
                // Favorite status is looked up for every row with the current user's id, one
                // CollectHelper call per row, and stored as "collect" or "uncollect".
                newDataRow.set("collectstatus", CollectHelper.isCollect(row.getPkgNumber(),
                    RequestContext.get().getCurrUserId()) ? "collect" : "uncollect");
                // 查询我收藏的内容时，设置我的收藏标签字段
                if (StringUtils.isNotEmpty(collectFilter)) {
                    newDataRow.set("tabtype", "collecttab");
                }
                rowsNewData.add(newDataRow);

            }

            // Set to "false" on success, even when the proxy returned an empty list.
            formView.getPageCache().put("isVisibleNoDataFlex", "false");
            return rowsNewData;
        } catch (KdXkIprmException e) {
            logger.error("云内容列表查询|获取云内容列表数据异常", e);
            // The proxy's own exception message is shown as is; any other exception gets the
            // localized generic message below.
            formView.showErrorNotification(e.getMessage());
            formView.getPageCache().put("isVisibleNoDataFlex", "true");
            return emptyRows;
        } catch (Exception e) {
            logger.error("云内容列表查询|获取云内容列表数据异常", e);
            formView.showErrorNotification(
                ResManager.loadKDString("云内容和应用列表查询异常，请稍后再试。", "ResourceListDataProvider_0", "imsc-iprm-formplugin"));
            formView.getPageCache().put("isVisibleNoDataFlex", "true");
            return emptyRows;
        }
    }

    /**
     * Asks the proxy for the total count using the same filter map as getData. There is no "[]"
     * shortcut here, so the count request is sent even when the favorites filter is "[]".
     */
    public int getRealCount() {

        // 获取参数
        Map<String, String> map = getFilter();
        String industry = map.get(INDUSTRY_KEY);
        String domain = map.get(DOMAIN_KEY);
        String theme = map.get(THEME_KEY);
        String supportLang = map.get(SUPPORT_LANG_KEY);
        String country = map.get(COUNTRY_KEY);
        String collectFilter = map.get("collectFilter");
        String schemeFilter = map.get("schemeFilter");
        String filterKey = map.get(FILTER_KEY);
        return ResourceListProxy.getResourceCountFromGcp(industry, domain, theme, supportLang, country, filterKey,
            collectFilter, schemeFilter);
    }

    /**
     * Delegates to getRealCount, so this count also comes from the proxy and follows the current
     * filters.
     */
    public int getBillDataCount() {
        return getRealCount();
    }

    /**
     * 向GCP获取列表数据时的查询参数
     */
    Map<String, String> getFilter() {
        // Each parameter starts as "" and is then taken from Param when present; list filters
        // below can override some of them.
        String industry = "";
        String domain = "";
        String theme = "";
        String supportLang = "";
        String country = "";
        // 获取参数
        String contentNumberStr = "";
        String schemeFilterStr = "";
        if (this.myParam != null) {
            industry = this.myParam.getIndustryNum();
            domain = this.myParam.getDomainNum();
            theme = this.myParam.getThemeNum();
            supportLang = this.myParam.getSupportLangNum();
            country = this.myParam.getCountryNum();
            contentNumberStr = this.myParam.getCollectFilter();
            schemeFilterStr = this.myParam.getSchemeFilter();
        }
        List<QFilter> qFilters = this.getQFilters();

        // A non-null value on an rtype.number, itype.number or ttype.number filter overrides the
        // industry, domain or theme preset. When several filters share a property, the last one
        // wins. Support language, country and the two string filters come only from Param.
        for (QFilter qFilter : qFilters) {
            Object qFilterValue = qFilter.getOriginValue();

            if (qFilterValue != null) {
                if (qFilter.getProperty().equals("rtype.number")) {
                    industry = qFilterValue.toString();
                }

                if (qFilter.getProperty().equals("itype.number")) {
                    domain = qFilterValue.toString();
                }

                if (qFilter.getProperty().equals("ttype.number")) {
                    theme = qFilterValue.toString();
                }
            }
        }

        String filterKey = "";

        // The search keyword comes from the first QFilter's value only, as the text after the last
        // "#". For example, "name#pump" gives "pump", and "pump#" also gives "pump" because split
        // drops trailing empty parts. A lone "#" splits to nothing and leaves the keyword "".
        if (qFilters.size() > 0) {
            Object value = qFilters.get(0).getValue();
            if (value != null && !StringUtils.isEmpty(value.toString()) && value.toString().contains("#")) {
                String[] strings = value.toString().split("#");
                if (strings.length > 0) {
                    filterKey = strings[strings.length - 1];
                    // For a business-object-type search on a single value (no comma), a keyword
                    // equal to the business name cached on the page is replaced by the cached
                    // business number.
                    if (value.toString().contains("businessobjecttype") && !value.toString().contains(",")) {
                        String businessNumber = this.formView.getPageCache().get("cache_key_business_number");
                        String businessName = this.formView.getPageCache().get("cache_key_business_name");
                        if (StringUtils.isNotEmpty(businessNumber) && filterKey.equals(businessName)) {
                            filterKey = businessNumber;
                        }
                    }
                }
            }
        }
        // The map holds all eight keys. collectFilter and schemeFilter are null when Param exists
        // but never had them set.
        Map<String, String> map = new HashMap(8);
        map.put(INDUSTRY_KEY, industry);
        map.put(DOMAIN_KEY, domain);
        map.put(THEME_KEY, theme);
        map.put(SUPPORT_LANG_KEY, supportLang);
        map.put(COUNTRY_KEY, country);
        map.put("collectFilter", contentNumberStr);
        map.put(FILTER_KEY, filterKey);
        map.put("schemeFilter", schemeFilterStr);
        return map;
    }

}
