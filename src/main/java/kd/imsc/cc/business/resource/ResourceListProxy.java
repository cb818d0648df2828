/*
 * Calls the cloud content service through GcpManager.invoke. The list and count queries share the
 * same eight filter fields, built by buildQuery. download asks for a package URL by number, and
 * getLoadParam shapes the parameters for the package loading page. The list call throws on
 * failure. The count and download calls log the failed result and return 0 or null instead, so
 * callers must handle those values.
 */
package kd.imsc.cc.business.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentListModel;

/**
 * 云内容列表、下载与加载参数
 */
public class ResourceListProxy {

    private static final Log LOGGER = LogFactory.getLog(ResourceListProxy.class);

    private ResourceListProxy() {
    }

    /**
     * 分页查询云内容列表
     *
     * @param pageIndex     页码（从0开始）
     * @param limit         每页条数
     * @param industry      行业编码
     * @param domain        领域编码
     * @param theme         主题编码
     * @param supportLang   支持语言
     * @param country       国家
     * @param filterKey     关键字
     * @param collectFilter 收藏的内容编码（JSON数组）
     * @param schemeFilter  方案编码
     * @return 一页内容
     * @throws KdXkIprmException 云服务返回失败
     */
    public static ContentListModel getResourceListFromGcp(int pageIndex, int limit, String industry, String domain,
                                                          String theme, String supportLang, String country,
                                                          String filterKey, String collectFilter, String schemeFilter)
            throws KdXkIprmException {
        Map<String, Object> query = buildQuery(industry, domain, theme, supportLang, country, filterKey, collectFilter,
                schemeFilter);
        // Paging fields are added after the shared filters, so the list and count queries differ
        // only in them.
        query.put("pageIndex", pageIndex);
        query.put("pageSize", limit);
        BizOperationResult result = GcpManager.invoke("getList", query);
        if (!result.getSuccess()) {
            throw new KdXkIprmException(ResManager.loadKDString("云内容和应用列表查询异常，请稍后再试。",
                    "ResourceListProxy_0", "imsc-cc"), result.getErrorCode());
        }
        // The service data is written back to JSON text and parsed into ContentListModel, which
        // maps the returned structure onto the model's fields.
        return JSON.parseObject(JSON.toJSONString(result.getData()), ContentListModel.class);
    }

    /**
     * 查询云内容总数，失败时为0
     */
    public static int getResourceCountFromGcp(String industry, String domain, String theme, String supportLang,
                                              String country, String filterKey, String collectFilter,
                                              String schemeFilter) {
        BizOperationResult result = GcpManager.invoke("getCount", buildQuery(industry, domain, theme, supportLang,
                country, filterKey, collectFilter, schemeFilter));
        // Null data on a successful call is also treated as a failure and logged with the whole
        // result.
        if (!result.getSuccess() || result.getData() == null) {
            LOGGER.error("云内容列表查询|获取总数失败|{}", JSON.toJSONString(result));
            return 0;
        }
        // The count is read through Number, so any numeric type works; non-numeric data throws
        // ClassCastException.
        return ((Number) result.getData()).intValue();
    }

    /**
     * 内容包下载地址
     *
     * @param number 内容包编码
     * @return 下载地址，失败时为null
     */
    public static String downloadFile(String number) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("pkgNum", number);
        BizOperationResult result = GcpManager.invoke("download", params);
        if (!result.getSuccess() || result.getData() == null) {
            LOGGER.error("内容包下载地址获取失败|{}", JSON.toJSONString(result));
            return null;
        }
        // Any non-null data is returned through toString.
        return result.getData().toString();
    }

    /**
     * 打开加载页面（cc_loadpackage）的参数
     *
     * @param name    内容包名称
     * @param version 版本
     * @param number  内容包编码
     * @param files   包含的文件（fileName、businessObjectType、dataencrypt）
     * @return form_key_name、form_key_version、form_key_billno、form_key_entryinfo（文件名-业务对象，
     * dataencrypt：是否有加密文件）
     */
    public static Map<String, Object> getLoadParam(String name, String version, String number,
                                                   List<Map<String, String>> files) {
        Map<String, String> entryInfo = new HashMap<>(8);
        boolean dataEncrypt = false;
        if (files != null) {
            // Example: files [{fileName:a.json, businessObjectType:bd_material, dataencrypt:true},
            // {fileName:b.xlsx, businessObjectType:bd_unit}] gives {a.json: bd_material, b.xlsx:
            // bd_unit, dataencrypt: "true"}. One encrypted file is enough to set the flag.
            for (Map<String, ?> file : files) {
                entryInfo.put(String.valueOf(file.get("fileName")), (String) file.get("businessObjectType"));
                // A missing dataencrypt value, or any value other than "true", counts as false,
                // because String.valueOf(null) is "null".
                dataEncrypt |= Boolean.parseBoolean(String.valueOf(file.get("dataencrypt")));
            }
        }
        // The flag is always written as text, and it is "false" when files is null or empty.
        entryInfo.put("dataencrypt", String.valueOf(dataEncrypt));
        Map<String, Object> params = new HashMap<>(8);
        params.put("form_key_name", name);
        params.put("form_key_version", version);
        params.put("form_key_billno", number);
        params.put("form_key_entryinfo", entryInfo);
        return params;
    }

    private static Map<String, Object> buildQuery(String industry, String domain, String theme, String supportLang,
                                                  String country, String filterKey, String collectFilter,
                                                  String schemeFilter) {
        // Null filters are still put, so the query always carries all eight keys.
        Map<String, Object> query = new HashMap<>(12);
        query.put("industry", industry);
        query.put("domain", domain);
        query.put("theme", theme);
        query.put("supportLang", supportLang);
        query.put("country", country);
        query.put("filterKey", filterKey);
        query.put("collectFilter", collectFilter);
        query.put("schemeFilter", schemeFilter);
        return query;
    }
}
