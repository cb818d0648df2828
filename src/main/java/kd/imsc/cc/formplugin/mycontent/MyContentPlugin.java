/*
 * Shows one content package in a detail form and handles its favorite, preview, download, rating
 * and install actions. When the caller passes tabSelectType "localtab", the data comes from the
 * local cc_mycontent record. Any other value, including none, fetches the package through
 * GcpManager and caches the parsed detail. Event handlers share state only through the page cache:
 * tab type, picture list, name, version, resource file URL, cached detail JSON and clicked row
 * index. Install and download are checked in beforeDoOperation and carried out in
 * afterDoOperation. Removing a favorite goes through a confirm dialog whose callback re-invokes
 * the operation.
 */
package kd.imsc.cc.formplugin.mycontent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.business.helper.NewResourceHelper;
import kd.imsc.cc.business.iprm.IprmHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentDetailModel;
import kd.imsc.cc.common.utils.FileUtils;
import kd.imsc.cc.common.utils.PackUploadUtils;
import kd.imsc.cc.formplugin.helper.CollectHelper;
import kd.imsc.cc.formplugin.helper.ContentHelper;

/**
 * Registers itself as a row click listener so entryRowClick can record the selected row, which
 * preview and download later read from the page cache.
 */
public class MyContentPlugin extends AbstractFormPlugin implements RowClickEventListener {


    private static final Log logger = LogFactory.getLog(MyContentPlugin.class);

    /**
     * Holds the JSON of the fetched ContentDetailModel. Only setFormList writes it, so on the
     * local path the score, install and download handlers that read it through
     * IprmHelper.getResourceInfo get whatever that helper makes of an absent value.
     */
    private static final String CONTENT_INFO_CACHE = "contentInfoCache";// 内容包信息缓存
    private static final String CONTROL_LABEL_INDUSTRY = "industry_1";  //适配行业
    private static final String CONTROL_LABEL_DOMAIN = "domain_1";  //业务领域
    private static final String CONTROL_LABEL_THEME = "theme";  //业务类别
    private static final String LABEL_SCORE = "labelap2";
    /**
     * Holds the JSON form of the last clicked entry row index, written by entryRowClick and read
     * by getRowIndexFromCache.
     */
    private static final String INDEX_ROW_CACHE = "entryRowCache";// 分录行缓存



    private static final String RESOURCE_ENTRY = "resource_entry";


    @Override
    public void registerListener(EventObject e) {

        // Row clicks cache the row index, the picture click opens the image viewer, and the two
        // favorite icons add or remove the favorite; all clicks are routed to click() except row
        // clicks, which go to entryRowClick.
        EntryGrid entryGrid = this.getControl("resource_entry");
        entryGrid.addRowClickListener(this);
        Image image = this.getControl("picture");
        image.addClickListener(this);
        // Icon clicks for these two keys arrive in click(), where collectpic removes and
        // uncollectpic adds a favorite.
        this.addClickListeners("collectpic", "uncollectpic");

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The caller's tab type is copied into the page cache because afterBindData, the operation
        // handlers, preview and download all branch on it later; when the caller passes nothing
        // the cache holds null, which takes the remote branch.
        String tabSelectType = (String) showParameter.getCustomParam("tabSelectType");
        this.getView().getPageCache().put("tabSelectType",tabSelectType);
        String billNumber = (String) showParameter.getCustomParam("billno");
        // The bill number stored in the model is the key that afterBindData reads back to load the
        // package from either source.
        this.getModel().setValue("billno", billNumber);
        Tab tab = this.getView().getControl("tabap");
        // Always opens on the first tab page, whatever tab was active before.
        tab.activeTab("tabpageap");
        logger.info("我的内容{}打开类型为{}", billNumber, tabSelectType);

    }

    @Override
    public void afterBindData(EventObject e) {

        // The bill number label mirrors the model value and is hidden when that value is empty,
        // through setLabelValue.
        String resourceNumber = (String) this.getModel().getValue("billno");
        this.setLabelValue("billno_1", resourceNumber);
        String tabSelectType = this.getView().getPageCache().get("tabSelectType");
        // Local packages show no score bar or favorite controls, so these panels are hidden here
        // and shown again by setFormList on the remote path.
        if ("localtab".equals(tabSelectType)) {

            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "collectvect", "bar_score", "collect"});
            DynamicObject oneContent = BusinessDataServiceHelper.loadSingle(
                    "cc_mycontent",
                    new QFilter[]{
                            new QFilter("billno", "=", resourceNumber)
                    });
            Image image = this.getControl("picture");
            // Only pict1 sets the image control, but all five pictures go into the viewer list.
            // For example, pict1 empty, pict2 "a" and the rest empty leaves the image unset and
            // the list as ["a"] after the empty filter.
            List<String> pictUrlCache = new ArrayList<>(10);
            String pict1 = (String) oneContent.get("pict1");
            if (StringUtils.isNotEmpty(pict1)) {
                image.setUrl(UrlService.getImageFullUrl(pict1));
                pictUrlCache.add(pict1);
            }
            pictUrlCache.add(oneContent.getString("pict2"));
            pictUrlCache.add(oneContent.getString("pict3"));
            pictUrlCache.add(oneContent.getString("pict4"));
            pictUrlCache.add(oneContent.getString("pict5"));
            List<String> pictUrls = pictUrlCache.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            // The click handler reads this JSON list back to open the picture viewer, starting at
            // the first entry.
            this.getView().getPageCache().put("pictUrlCache", SerializationUtils.toJsonString(pictUrls));
			
            this.setLabelValue("labelaptitle", oneContent.getString("name"));
            // Name and version are cached because getDataPackageInputModel builds the preview
            // input from the cache on the local path.
            this.getView().getPageCache().put("contentName", oneContent.getString("name"));
            this.setLabelValue("versions", oneContent.getString("version"));
            this.getView().getPageCache().put("contentVersion", oneContent.getString("version"));

            this.setLabelValue(CONTROL_LABEL_INDUSTRY, oneContent.getString("rtype.name"));
            // Each domain2 row wraps its base data record in fbasedataid; rows whose reference is
            // null are skipped rather than added as blanks.
            DynamicObjectCollection domainArr = oneContent.getDynamicObjectCollection("domain2");
            List<String> labVal = new ArrayList<>(10);
            for (DynamicObject item : domainArr) {
                DynamicObject dyo = item.getDynamicObject("fbasedataid");
                if (dyo != null) {
                    labVal.add(dyo.getString("name"));
                }
            }
            // The collected names go through ResourceInfoUtil.getDomain, and the result is shown
            // as the business domain label, hidden when empty.
            Object domain = ResourceInfoUtil.getDomain(labVal, Boolean.FALSE);
            this.setLabelValue(CONTROL_LABEL_DOMAIN, (String) domain);
            this.setLabelValue(CONTROL_LABEL_THEME, oneContent.getString("ttype.name"));

            // Scenes follow the same pattern as domains: only rows with a non-null fbasedataid
            // contribute a name.
            DynamicObjectCollection sceneArr = oneContent.getDynamicObjectCollection("scenestore");
            List<String> sceneList = new ArrayList<>(10);
            for (DynamicObject item : sceneArr) {
                DynamicObject dyo = item.getDynamicObject("fbasedataid");
                if (dyo != null) {
                    sceneList.add(dyo.getString("name"));
                }
            }
            ContentHelper.setScene(sceneList, this.getView());
            this.getModel().setValue("brief", oneContent.get("brief"));

            this.setLabelValue("writer", oneContent.getString("writerstr"));
            this.setLabelValue("createorg", oneContent.getString("create_org"));
            // A null issue date leaves the date label as it was instead of clearing or hiding it.
            this.setReleaseDate(oneContent.getDate("issuedate"));
            // The label gets the readable form, while the raw appvision value is also stored in
            // the model because the install check parses it from there.
            this.setLabelValue("appvisionstr",getShowVision(oneContent.getString("appvision")));
            this.getModel().setValue("appvision", oneContent.get("appvision"));

            // Both rich text fields are set only when the stored text is non-empty, after embedded
            // base64 images are converted.
            this.setDetailText("contenthighlights", oneContent.getString("contenthightstore_tag"));
            this.setDetailText("richtexteditorap", oneContent.getString("introduction_tag"));

            DynamicObjectCollection resourceFile = oneContent.getDynamicObjectCollection("resourcefile");
            // Caches the URL of the first attached resource file, or "" when none is attached;
            // download unpacks this zip and the load package form receives it as resourcefile.
            this.getView().getPageCache().put("resourceFile", resourceFile == null || resourceFile.isEmpty() ? "" :
                    resourceFile.get(0).getDynamicObject("fbasedataid").getString("url"));

            DynamicObjectCollection resourceEntry = oneContent.getDynamicObjectCollection("resource_entry");
            // Rebuilds the resource grid from the record's own entry rows, replacing any rows the
            // model held.
            this.refreshResourceList(resourceEntry);
			// 收藏状态
            this.getModel().setValue("collectstatus", "uncollect");
        } else {

            try {
                // Remote path: setFormList throws KdXkIprmException when the package lookup fails,
                // and the handler below turns the error code into a message.
                this.setFormList(resourceNumber);
            } catch (KdXkIprmException ex) {
                String msg = ResManager.loadKDString("内容包已下架，请刷新列表。", "MyContentPlugin_0", "imsc-cc");
                // Code 99 shows a network error and 5002 shows the exception's own message;
                // anything else shows the removed-package message. The message goes back to the
                // parent view, or is shown here when there is none, and the form closes in every
                // case.
                if (ex.getCode() == GcpManager.NETWORK_ERROR) {
                    msg = "Network error!";
                }
                if (ex.getCode() == 5002) {
                    msg = ex.getMessage();
                }
                if (this.getView().getParentView() != null) {
                    this.getView().returnDataToParent(msg);
                } else {
                    this.getView().showErrorNotification(msg);
                }
                this.getView().close();

            }

        }
        // Runs after either branch, including after the form was closed in the catch above, so the
        // install bar visibility follows whatever rows the entry holds at this point.
        EntryGrid resourceEntryGrid = this.getControl(RESOURCE_ENTRY);
        DynamicObjectCollection resourceEntryData = (DynamicObjectCollection) this.getModel().getValue(RESOURCE_ENTRY);
        this.getView().setVisible(IprmHelper.hidePreviewAndDownloadOps(resourceEntryGrid, resourceEntryData, false), "bar_install");
    }

    /**
     * Turns the stored app version value into display text. A value containing "isbackwards" is
     * parsed as JSON: for example {"appvisions":["V5.0","V6.0"],"isbackwards":true} gives
     * "V5.0,V6.0" plus the localized "and above" suffix. Any other value is returned unchanged.
     */
    private String getShowVision(String appVisionStr) {
        Map<String, Object> appVisionInfoMap;
        StringBuilder result;
        if (appVisionStr.contains("isbackwards")) {
            appVisionInfoMap = JSON.parseObject(appVisionStr);
            List<String> appVisionList= (List) appVisionInfoMap.get("appvisions");
            boolean isBackWards= (boolean) appVisionInfoMap.get("isbackwards");
            result = new StringBuilder();
            for (String appV : appVisionList) {
                result.append(appV).append(',');
            }
            // Removes the trailing comma; an empty appvisions list leaves an empty string, and the
            // suffix is then skipped.
            if (result.length() > 0) {
                result.deleteCharAt(result.lastIndexOf(","));
            }
            if (result.length() > 0 && isBackWards) {
                result.append(ResManager.loadKDString("及以上版本", "MyContentPlugin_20", "imsc-cc"));
            }
            return result.toString();
        }
        return appVisionStr;

    }

    /**
     * Fills the form from the remote detail. getInfoData returns null only for an empty number
     * after showing its own error, and throws on a failed lookup; that exception reaches
     * afterBindData, which closes the form.
     */
    private void setFormList(String resourceNumber) throws KdXkIprmException {

        // Re-shows the panels that the local branch hides, since the same form serves both
        // sources.
        this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3", "collectvect", "bar_score", "collect"});
        ContentDetailModel detailModel = this.getInfoData(resourceNumber);

        if( detailModel == null){
            // With no detail, nothing below runs: the browse count is not recorded and the
            // favorite status keeps its previous value.
            return;
        }
        // 记录浏览次数
        NewResourceHelper.recordBrowseCount(resourceNumber);

        // 主页图片
        Image image = this.getControl("picture");
        // PackUploadUtils.getPictureInfo receives the picture list and the image control, and its
        // return value is cached as the JSON list the picture viewer parses in click().
        this.getView().getPageCache().put("pictUrlCache", PackUploadUtils.getPictureInfo(detailModel.getPicList(),  image));


        // 设置内容包名称
        this.setLabelValue("labelaptitle", detailModel.getPkgName());

        // 显示版本号
        this.setLabelValue("versions", detailModel.getVersion());

        // 适配行业
        String indValue = StringUtils.getStringValue(ResourceInfoUtil.getIndustry(detailModel.getAdaindustry(), Boolean.FALSE));
        // Industry, domain and type share one pattern: the label text is set only when non-empty,
        // and visibility is set from the same test, so an empty value hides the label without
        // touching its old text.
        if (!StringUtils.isEmpty(indValue)) {
            this.setLabelValue(CONTROL_LABEL_INDUSTRY, indValue);
        }

        // This explicit visibility call is what hides the label when empty, because setLabelValue
        // is not called in that case.
        this.getView().setVisible(!StringUtils.isEmpty(indValue), CONTROL_LABEL_INDUSTRY);

       // 领域
        String domainValue = StringUtils.getStringValue(ResourceInfoUtil.getDomain(detailModel.getDomain(), Boolean.FALSE));
        if (!StringUtils.isEmpty(domainValue)) {
            this.setLabelValue(CONTROL_LABEL_DOMAIN, domainValue);
        }
        this.getView().setVisible(!StringUtils.isEmpty(domainValue), CONTROL_LABEL_DOMAIN);

        // 类型
        String typeValue = StringUtils.getStringValue(ResourceInfoUtil.getClassification(detailModel.getClassification(),Boolean.FALSE));

        if (!StringUtils.isEmpty(typeValue)) {
            this.setLabelValue(CONTROL_LABEL_THEME, typeValue);
        }

        this.getView().setVisible(!StringUtils.isEmpty(typeValue), CONTROL_LABEL_THEME);

        // 内容包所属使用场景
        List<String> sceneList = detailModel.getScene();
        ContentHelper.setScene(sceneList, this.getView());

        // 简介
        this.getModel().setValue("brief", detailModel.getPkgSummery());
        // Refreshes the brief field on the client after the model value changes.
        this.getView().updateView("brief");
        this.setLabelValue("writer", detailModel.getAuthorName());

        // 作者所属部门(原)
        Label creatorOrgLabel = this.getView().getControl("createorg");
        Object createOrg= detailModel.getCreateTeam();
        // The creating team is converted with String.valueOf when present; a null passes null to
        // the label text.
        creatorOrgLabel.setText(createOrg == null ? null : String.valueOf(createOrg));

        // 发布日期(原)
        Date releaseDate = detailModel.getReleaseDate();
        this.setReleaseDate(releaseDate);

        // 行业应用星际版本
        Label appVisionLab = this.getView().getControl("appvisionstr");
        List<String> starryVersion = detailModel.getStarryVersion();
        boolean backwards = detailModel.isBackwards();
        StringBuilder appVision = new StringBuilder();
        // Joins the supported versions with commas; the trailing comma is removed next, and an
        // empty list leaves an empty string.
        starryVersion.forEach(y -> appVision.append(y).append(','));
        if (appVision.length() > 0) {
            appVision.deleteCharAt(appVision.lastIndexOf(","));
        }
        // With backwards support the joined list is inserted into the localized "%s and above"
        // pattern, for example ["5.0","6.0"] becomes "5.0,6.0" plus the suffix; otherwise the bare
        // list is shown.
        appVisionLab.setText(backwards ? String.format(ResManager.loadKDString("%s及以上版本", "MyContentPlugin_1", "imsc-cc"), appVision) :
                appVision.toString());
        // 缓存详细数据
        this.getPageCache().put(CONTENT_INFO_CACHE, SerializationUtils.toJsonString(detailModel));

        // 内容包名称
        this.getModel().setValue("name", detailModel.getPkgName());

        // 上架时间
        this.getModel().setValue("createdate", detailModel.getCreateDate());

        // 内容亮点
        RichTextEditor contentHighlights = this.getView().getControl("contenthighlights");
        // Highlights are set directly without the base64 image conversion that setDetailText
        // applies to the introduction.
        contentHighlights.setText(detailModel.getLightDetail());
        this.getView().updateView("contenthighlights");

        // 内容包介绍
        String detailText = detailModel.getDetailText();
        // An empty introduction leaves the editor unchanged, because setDetailText skips empty
        // text.
        this.setDetailText("richtexteditorap", detailText);

        // 资源列表
        this.refreshResourceList(detailModel);

        // 设置评分
        String scoreVal = detailModel.getGrade();
        // The grade string is stored in the model, shown in the score label, and parsed for the
        // rate control; for example "4.5" becomes a score of 4.5.
        this.getModel().setValue("re_score", scoreVal);
        this.setLabelValue(LABEL_SCORE, scoreVal);
        Rate rate = this.getView().getControl("rateap");
        rate.setRateScore(Double.valueOf(scoreVal));

        // Asks CollectHelper whether the current user has this package as a favorite and stores
        // "collect" or "uncollect" accordingly.
        this.getModel().setValue("collectstatus", CollectHelper.isCollect(resourceNumber, Long.valueOf(RequestContext.get().getCurrUserId()))?"collect":"uncollect");

    }

    /**
     * Null dates return early, leaving the date label untouched; other dates are shown as
     * year-month-day digits in the "data" label.
     */
    private void setReleaseDate(Date releaseDate) {

        if (releaseDate == null) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.setLabelValue("data", sdf.format(releaseDate));

    }
	
	/**
     * 设置Label的值和显示，如果值为空，则不显示
     *
     * @param labNumber
     * @param value
     */
    private void setLabelValue(String labNumber, String value) {

        // Sets the text first and then hides the label when the value is null or empty, so an
        // empty value never shows a blank label.
        Label label = this.getView().getControl(labNumber);
        label.setText(value);
        this.getView().setVisible(!StringUtils.isEmpty(value), labNumber);

    }

	 /**
     * 设置超文本控件的文本
     *
     * @param key
     * @param detailText
     */
    private void setDetailText(String key, String detailText) {

        // Only non-empty text is converted by ResourceInfoUtil.convertFromBase64Image and pushed
        // to the editor; empty text keeps the editor's current content.
        if (!StringUtils.isEmpty(detailText)) {
            detailText = ResourceInfoUtil.convertFromBase64Image(detailText);
            RichTextEditor richTextEditor = this.getView().getControl(key);
            richTextEditor.setText(detailText);
            this.getView().updateView(key);

        }
    }

    @Override
    public void click(EventObject evt) {

        // The source control's key decides the action; the bill number read here is the package
        // key passed to the favorite helpers.
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        String billNo = (String) this.getModel().getValue("billno");
        if ("picture".equals(fieldKey)) {
            String pictUrlCacheStr = this.getView().getPageCache().get("pictUrlCache");
            // Rebuilds the picture list cached by afterBindData or setFormList and opens the
            // viewer at the first picture.
            List<String> pictUrlCache= SerializationUtils.fromJsonString(pictUrlCacheStr, List.class);
            this.getView().showPictureView(pictUrlCache.toArray(new String[]{}), 0);
        } else if ("collectpic".equals(fieldKey)) {

           // The collected icon removes the favorite through CollectHelper.cancelCollectClick,
           // which receives this view and the plugin name; the other icon adds it through
           // collectClick.
           CollectHelper.cancelCollectClick(billNo,"cc_resourcenew",this.getView(), this.getPluginName());

        } else if ("uncollectpic".equals(fieldKey)) {

            CollectHelper.collectClick(billNo,"cc_mycontent",this.getView());
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // "uncollect" is the callback id set by the confirm dialog in beforeDoOperation; only a
        // Yes result continues the removal.
        if ("uncollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            OperateOption operateOption = OperateOption.create();
            // 取消收藏操作，传动态参数；点了确认按钮，操作时，isAfterConfirm为true
            String params = messageBoxClosedEvent.getCustomVaule();
            // The dialog's custom value is the JSON map built in beforeDoOperation, holding the
            // package number under contentNumber.
            Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(params, Map.class);
            operateOption.setVariableValue("contentNumber", map.get("contentNumber"));
            operateOption.setVariableValue("isCollect", "false");
            // Setting isAfterConfirm makes beforeDoOperation see the variable and let this second
            // uncollect run instead of asking again.
            operateOption.setVariableValue("isAfterConfirm", "true");
            // Re-invokes the operation that the first pass cancelled, now with the option
            // variables that carry the package number and the flags.
            this.getView().invokeOperation("uncollect", operateOption);

        } else if("cancelcollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            // 取消收藏，且点了确认取消收藏
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(params, Map.class);
            // The favorite is removed directly through CollectHelper.collect with false; the
            // success message appears only when it reports success, but the refresh below runs
            // either way.
            boolean isSuccess = CollectHelper.collect(map.get("contentNumber"), RequestContext.get().getCurrUserId(), false);
            if(isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "MyContentPlugin_2", "imsc-cc"));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    // 刷新资源列表
    private void refreshResourceList(DynamicObjectCollection collection) {

        // Clears the grid before copying so rows from an earlier bind do not remain; each source
        // row gives one grid row with six copied fields.
        DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity(RESOURCE_ENTRY);
        resourceEntry.clear();

        for (DynamicObject content : collection) {
            DynamicObject entryRow = resourceEntry.addNew();
            entryRow.set("sourcename", content.get("sourcename"));
            entryRow.set("businessobjecttype", content.get("businessObjectType"));
            entryRow.set("billName", content.get("billName"));

            entryRow.set("dataencrypt", content.get("dataencrypt"));
            entryRow.set("packtype", content.get("packtype"));
            entryRow.set("description", content.get("description"));

        }
        // Pushes the rebuilt entry to the client so the grid shows the new rows.
        this.getView().updateView(RESOURCE_ENTRY);

    }

    private void refreshResourceList(ContentDetailModel detailModel) {

        // The remote detail carries its file list as a JSON string whose "files" array holds one
        // map per resource file.
        String packStr = detailModel.getpInfoContent();
        // Without pInfoContent, or when it has no "files" list, the entry is left as it was instead of
        // being cleared.
        if (StringUtils.isEmpty(packStr)) {
            return;
        }
        // Parses the normalized content string produced by getInfoData into a map so that its
        // files array can be read.
        Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
        List<Map<String, Object>> contentList = (List<Map<String, Object>>) mapData.get("files");
        if (contentList != null) {
            DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity(RESOURCE_ENTRY);
            // The grid is cleared only once a files list is known to exist, so a detail without
            // one keeps the existing rows.
            resourceEntry.clear();

            for (Map<String, Object> content : contentList) {
                this.setResourceEntry(resourceEntry, content);
            }
            this.getView().updateView(RESOURCE_ENTRY);
        }
    }

    private void setResourceEntry(DynamicObjectCollection resourceEntry, Map<String, Object> content) {

        // Each file map gives one grid row; fileName becomes the row's source name, which preview
        // and download later use to find the file.
        DynamicObject entryRow = resourceEntry.addNew();
        entryRow.set("sourcename", content.get("fileName"));

        entryRow.set("businessobjecttype", content.get("businessObjectType"));
        entryRow.set("billName", content.get("billName"));

        entryRow.set("dataencrypt", content.get("dataencrypt"));

        Map description = (Map) content.get("description");
        if (description != null) {
            // The description map is keyed by language name, and the entry for the current
            // language is taken; a description with no entry for that language leaves the field
            // null.
            entryRow.set("description", description.get(Lang.get().name()));
        }
        entryRow.set("packtype", content.get("packtype"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Operations are distinguished by key; the tab type and bill number read here decide how
        // each one is checked.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        String type = this.getView().getPageCache().get("tabSelectType");
        String number = this.getModel().getDataEntity().getString("billno");
        switch (operateKey) {
            case "collect":
                 // 收藏传动态参数
               formOperate.getOption().setVariableValue("contentNumber", number);
               formOperate.getOption().setVariableValue("isCollect", "true");
                break;
            case "uncollect":// 取消收藏
                // 点了确认按钮，操作时，isAfterConfirm为true
                if (!formOperate.getOption().containsVariable("isAfterConfirm")) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MyContentPlugin_3", "imsc-cc"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确认", "MyContentPlugin_4", "imsc-cc"));
                    Map<String, String> params = new HashMap<>();
                    String contentName = this.getModel().getDataEntity().getString("name");
                    params.put("contentNumber", number);
                    String confirmTip = String.format(ResManager.loadKDString("云内容“%s”，请确认是否取消收藏？", "MyContentPlugin_5", "imsc-cc"), contentName);
                    // Passes the package number as the dialog's custom value so confirmCallBack
                    // can read it back after the user answers.
                    this.getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(params));
                    // Cancelling here stops this first uncollect run; only the re-invoked one with
                    // isAfterConfirm actually removes the favorite.
                    args.setCancel(true);
                }
                break;
            case "previewfile":// 预览
                // A negative index means no row was clicked; getRowIndexFromCache has already
                // shown the error, so the handler just returns.
                Integer index = this.getRowIndexFromCache();
                if (index < 0) {
                    return;
                }
                this.preView(index);
                break;
            case "download":
                // Checks the current user's download permission on the cc_mycontent form in the cc
                // app; without it the operation is cancelled with a tip.
                boolean blnPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), "cc", "cc_mycontent", "4X555Q=I3=A7");
                if (!blnPermission) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有“下载”权限，请联系管理员。", "MyContentPlugin_6", "imsc-cc"));
                    args.setCancel(true);
                    return;
                }

                Integer rowIndex = this.getRowIndexFromCache();
                if (rowIndex < 0) {
                    return;
                }
                // Encrypted rows cannot be downloaded; rows that pass are downloaded in
                // afterDoOperation once the operation succeeds.
                boolean isDataEncrypt = (Boolean) this.getModel().getValue("dataencrypt", rowIndex);
                if (isDataEncrypt) {
                    this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法下载。", "MyContentPlugin_7", "imsc-cc"));
                    args.setCancel(true);
                    return;
                }
                break;

            case "install":// 按钮【加载】

                try {
                    // 加载数据包时需要对内容包版本进行校验
                    if (StringUtils.isEmpty(number)) {
                        throw new KdXkIprmException(ResManager.loadKDString("内容包编码为空，稍后再试。", "MyContentPlugin_8", "imsc-cc"), 1001);
                    }
                    // Favorite-tab packages are re-fetched and checked against the detail's
                    // product version and language flags; either mismatch cancels the install, and
                    // the break skips the local version check.
                    if ("collecttab".equals(type)) {
                        ContentDetailModel detailModel = this.getInfoData(number);
                        if (null == detailModel) {
                            throw new KdXkIprmException(ResManager.loadKDString("内容包详情查询为空，请提交评价反馈或稍后再试。", "MyContentPlugin_9", "imsc-cc"), 1001);
                        }

                        // Both checks run independently, so a package failing both shows the
                        // version error and the language tip.
                        if (!detailModel.isMappingVersion()) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("产品版本不匹配，请等待升级或联系运营人员。", "MyContentPlugin_10", "imsc-cc"));
                        }
                        if (!detailModel.isMappingLang()) {
                            args.setCancel(true);
                            String tip = ContentHelper.languageAuthenTips(detailModel);
                            if (!StringUtils.isEmpty(tip)) {
                                this.getView().showErrorNotification(tip);
                            }
                        }

                        break;
                    }
                    // Every other tab type validates the appvision value stored in the model by
                    // afterBindData.
                    try {
                        String appVisionStr = (String) this.getModel().getValue("appvision");
                        boolean isNewVersion = true;
                        Map<String, Object> appVisionInfoMap = null;
                        if (appVisionStr.contains("isbackwards")) {
                            appVisionInfoMap = JSON.parseObject(appVisionStr);
                        }else {
                            isNewVersion = false;
                            logger.info("旧内容包版本：{}", appVisionStr);
                        }
                        // A value without "isbackwards" is the old format; it is only logged, and
                        // the install goes ahead without a version check.
                        if (!isNewVersion) {
                            break;
                        }
                        List<String> appVisionList= (List) appVisionInfoMap.get("appvisions");
                        boolean isBackWards= (boolean) appVisionInfoMap.get("isbackwards");
                        // Each entry is expected to look like "V5.0"; the part after the first "V"
                        // is kept, so "V5.0" becomes "5.0". The list is sorted by numeric parts. An
                        // entry without a "V" throws here, and the catch below reports it as a
                        // local version error.
                        List<String> starryVersion = appVisionList.stream().map(o -> o.split("V")[1]).sorted(ContentHelper.versionComparator()).collect(Collectors.toList());
                        String curVision=   ContentHelper.getMaxVersion();
                        if (curVision != null) {
                            String[] split = curVision.split("\\.");
                            if (split.length == 4) {
                                curVision = String.join(".", Arrays.copyOf(split, split.length - 1));
                            }
                        } else {
                            // With no platform version the value is "", which matches no listed
                            // version and fails the backwards rule below, so the install is
                            // cancelled.
                            curVision = "";
                        }

                        // An exact match between the platform version and any listed version lets
                        // the install proceed at once.
                        if (starryVersion.contains(curVision)) {
                            break;
                        }

                        // After the numeric sort the last element is the highest listed version. An
                        // empty "appvisions" list makes this index -1, which throws and ends in
                        // the local version error.
                        String maxVersion = starryVersion.get(starryVersion.size() - 1);
                        logger.info("内容包支持最大版本：{}，星瀚最大版本：{}", maxVersion, curVision);
                        // Install goes ahead only when the package declares isbackwards and its
                        // highest version is not above the platform's, compared by numeric parts.
                        // For example, list ["5.9"], isbackwards true and platform "5.10" pass;
                        // isbackwards false with the same values is cancelled.
                        if (!(isBackWards && !curVision.isEmpty() && ContentHelper.versionComparator().compare(maxVersion, curVision) <= 0)) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("产品版本不匹配，请等待升级或联系运营人员。", "MyContentPlugin_10", "imsc-cc"));
                        }
                    } catch (Exception e) {
                        // Any exception in the parsing and comparison above is reported as a local
                        // package version error, which the outer catch turns into a cancelled
                        // operation.
                        throw new KdXkIprmException(ResManager.loadKDString("本地内容包版本异常，请重新上传或联系运营人员处理。", "MyContentPlugin_21", "imsc-cc"), 1001);
                    }
                } catch (KdXkIprmException e) {
                    // All validation failures end here: the install is cancelled, the error is
                    // logged, and the exception message is shown.
                    args.setCancel(true);
                    logger.error("加载操作|校验异常|", e);
                    this.getView().showErrorNotification(e.getMessage());
                }

                break;
            case "score": // 评分
                // Rating opens the cc_resource_score form as a modal dialog, with a close callback
                // that closedCallBack handles.
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cc_resource_score");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "callback_resource_score"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                // The package number comes from the cached remote detail; when the helper returns
                // null, no form opens.
                ContentDetailModel detailModel = IprmHelper.getResourceInfo(this.getPageCache().get(CONTENT_INFO_CACHE));
                if (detailModel != null) {
                    Map<String,Object> params=new HashMap<>(12);
                    params.put("form_key_billno", detailModel.getPkgNumber());
                    formShowParameter.setCustomParams(params);
                    this.getView().showForm(formShowParameter);
                }

                break;
            default:
                break;

        }

    }

    /**
     * 弹框回调处理
     *
     * @param closedCallBackEvent      回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // 获取子窗体返回参数
        String actionId = closedCallBackEvent.getActionId();
        // 处理评分回调操作
        if ("callback_resource_score".equals(actionId)) {
            // The rating form returns a map whose submitSuccess value is parsed as a boolean from
            // its string form; only true shows the success message.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                boolean submitSuccess = Boolean.parseBoolean(data.get("submitSuccess").toString());
                if (submitSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MyContentPlugin_11", "imsc-cc"));
                }
            }
        }
    }

    /**
     * Returns the cached row index, or -1 after showing a "no row selected" error when nothing was
     * cached or the cached text is blank, so callers only need to test for a negative value and
     * return.
     */
    private Integer getRowIndexFromCache() {

        String indexStr = this.getPageCache().get(INDEX_ROW_CACHE);
        Integer index = -1;
        if (StringUtils.isNotNull(indexStr) && !StringUtils.isBlank(indexStr)) {
            index = SerializationUtils.fromJsonString(indexStr, Integer.class);
        }

        if (index < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("未选中行。", "MyContentPlugin_13", "imsc-cc"));
            return -1;
        }
        return index;
    }

    /**
     * Preview accepts only file names ending in ".xlsx" or ".zip", compared case-sensitively, so
     * "a.XLSX" is rejected. Encrypted rows are refused. The rest open cc_excelpreview as a modal
     * with the tab type, the package input model and the file name.
     */
    private void preView(Integer index) {

        String sourceName = this.getModel().getValue("sourcename", index).toString();

        if (!StringUtils.isEmpty(sourceName) && (sourceName.endsWith(".xlsx") ||sourceName.endsWith(".zip"))){

            Boolean isDataEncrypt = (Boolean) this.getModel().getValue("dataencrypt", index);
            if (isDataEncrypt) {
                this.getView().showErrorNotification(ResManager.loadKDString("内容包数据加密，无法预览。", "MyContentPlugin_15", "imsc-cc"));
                return;
            }

            // A null model means the lookup failed or the number was empty, and the error has
            // already been shown.
            DataPackageInputModel model = this.getDataPackageInputModel();
            if (model == null) {
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_excelpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("tabSelectType", this.getView().getPageCache().get("tabSelectType"));
            formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
            formShowParameter.setCustomParam("p_f_n", sourceName);  // 文件名
            this.getView().showForm(formShowParameter);

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。", "MyContentPlugin_14", "imsc-cc"));

        }

    }

    /**
     * Builds the preview input for the package. On the favorite tab it re-fetches the detail and
     * maps each file name to its business object type from the files list. On other tabs it takes
     * the number, cached name and version, the grid rows and the resource file URL. The resource
     * file URL stays "" on the favorite tab.
     */
    DataPackageInputModel getDataPackageInputModel() {

        String tabSelectType = this.getView().getPageCache().get("tabSelectType");

        Map<String, String> billNameMap = new HashMap<>(2);
        String id = "";
        String name = "";
        String version = "";
        String resourceFile = "";

        try {
            if ("collecttab".equals(tabSelectType)) {

                ContentDetailModel detailModel = this.getInfoData(this.getModel().getValue("billno").toString());
                if (detailModel == null) {
                    return null;
                }
                id = String.valueOf(detailModel.getPkgNumber());
                name = String.valueOf(detailModel.getPkgName());
                version = String.valueOf(detailModel.getVersion());
                String packStr = detailModel.getpInfoContent();

                if (!StringUtils.isEmpty(packStr)) {
                    Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
                    List<Map<String, String>> contentList = (List<Map<String, String>>) mapData.get("files");
                    if (contentList != null) {
                        // Files with the same file name overwrite each other in the map, so only
                        // the last one's business object type is kept.
                        for (Map<String, String> content : contentList) {
                            billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
                        }
                    }
                }
            } else {
                id = (String) this.getModel().getValue("billno");
                name = this.getView().getPageCache().get("contentName");
                version = this.getView().getPageCache().get("contentVersion");

                DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity(RESOURCE_ENTRY);
                for (DynamicObject entryData : resourceEntry) {
                    // Local rows are mapped the same way, from source name to business object
                    // type, taken from the current grid rows.
                    billNameMap.put(entryData.getString("sourcename"), entryData.getString("businessobjecttype"));
                }
                resourceFile = this.getView().getPageCache().get("resourceFile");
            }
        } catch (KdXkIprmException e) {
            // A lookup failure is shown and gives no model, like a missing detail above.
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
            return null;
        }
        // The tab type is passed along so the preview knows which source the package came from.
        return new DataPackageInputModel.Builder().id(id).name(name).type(tabSelectType).resourceFileUrl(resourceFile).ver(version).objInfoMap(billNameMap).build();
    }

    /**
     * 缓存点击的分录行号
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {

        // Stores the clicked row index as JSON text, for example row 2 becomes "2", for
        // getRowIndexFromCache to read back.
        this.getPageCache().put(INDEX_ROW_CACHE, SerializationUtils.toJsonString(evt.getRow()));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Install and download act here only after their operations succeed; favorite operations
        // refresh the view whatever their result.
        String key = args.getOperateKey();
        String type = this.getView().getPageCache().get("tabSelectType");

        // A successful install opens cc_loadpackage in a new main tab, with load parameters built
        // by ResourceListProxy.getLoadParam from the package name, version, number and file list.
        if ("install".equals(key) && args.getOperationResult().isSuccess()) {

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_loadpackage");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Map<String, Object> params = new HashMap<>(4);

            if ("collecttab".equals(type)) {
                // Favorite-tab installs use the detail cached by setFormList instead of fetching
                // it again; without a cached detail nothing opens.
                ContentDetailModel detailModel = IprmHelper.getResourceInfo(this.getPageCache().get(CONTENT_INFO_CACHE));

                if (detailModel == null) {
                    return;
                }
                String packStr = detailModel.getpInfoContent();

                List<Map<String, String>> contentList = null;
                if (!StringUtils.isEmpty(packStr)) {
                    Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(packStr, Map.class);
                    contentList = (List<Map<String, String>>) mapData.get("files");
                }

                params.putAll(ResourceListProxy.getLoadParam(detailModel.getPkgName(), detailModel.getVersion(), detailModel.getPkgNumber(), contentList));

            } else {
                String billNo = (String) this.getModel().getValue("billno");
                // Local installs reload the cc_mycontent record by bill number and rebuild the
                // file list from its own entry rows, not from the grid.
                DynamicObject oneContent = BusinessDataServiceHelper.loadSingleFromCache(
                        "cc_mycontent",
                        new QFilter[]{
                                new QFilter("billno", "=", billNo)
                        });

                List<Map<String, String>> contentList = new ArrayList<>();
                DynamicObjectCollection resourceEntry = oneContent.getDynamicObjectCollection("resource_entry");
                for (DynamicObject item : resourceEntry) {
                    // Each file map uses the keys fileName, businessObjectType, dataencrypt and
                    // packType; the boolean and the pack type are passed as strings.
                    Map<String, String> map = new HashMap<>(2);
                    map.put("fileName", item.getString("sourcename"));
                    map.put("businessObjectType", item.getString("businessobjecttype"));
                    map.put("dataencrypt", item.getString("dataencrypt"));
                    map.put("packType", item.getString("packtype"));
                    contentList.add(map);
                }
                params.putAll(ResourceListProxy.getLoadParam(oneContent.getString("name"), oneContent.getString("version"), billNo, contentList));
                // 资源文件
                params.put("resourcefile", this.getView().getPageCache().get("resourceFile"));
            }
            // The tab type is added to the load parameters for both paths.
            params.put("tabSelectType", type);
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);

        } else if ("download".equals(key) && args.getOperationResult().isSuccess()) {
            // Download runs only after beforeDoOperation has passed the permission, row and
            // encryption checks.
            this.download(type);
        } else if (key.equals("uncollect") || key.equals("collect")) {
            // Favorite changes refresh the whole view, updating the fields bound to the model.
            this.getView().updateView();// 刷新页面数据
        }

    }

    /**
     * Sends the selected row's file to the browser. Favorite-tab files come from a URL built from
     * the file name and package number. Local files are extracted from the cached resource zip.
     * Any failure is shown as a download error with its message.
     */
    private void download(String type) {

        try {
            Integer index = this.getRowIndexFromCache();
            if (index < 0) {
                return;
            }
            String sourceName = (String) this.getModel().getValue("sourcename", index);
            if ("collecttab".equals(type)) {
                ContentDetailModel resourceInfo = IprmHelper.getResourceInfo(this.getPageCache().get(CONTENT_INFO_CACHE));
                if (resourceInfo == null) {
                    return;
                }
                // IprmFileUtils.getDownloadUrl builds the URL from the row's source name and the
                // package number of the cached detail.
                this.getView().download(IprmFileUtils.getDownloadUrl(sourceName, resourceInfo.getPkgNumber()));
            } else {
                String url = this.getView().getPageCache().get("resourceFile");
                String downUrl = "";

                // A local package with no resource file cached fails at once with code 401 instead
                // of trying to open the zip.
                if (!StringUtils.isNotEmpty(url)) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。", "MyContentPlugin_17", "imsc-cc"), 401);

                }
                // Both streams are closed by try-with-resources, even when reading fails.
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                     ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
                    ZipEntry zipEntry ;
                    // Entry names are decoded as GBK and matched case-insensitively against the
                    // row's file name. If no entry matches, downUrl stays "" and the file is
                    // reported missing below. If several match, the last one wins.
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        if (sourceName.equalsIgnoreCase(zipEntry.getName())) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            // The matching entry is read fully into memory in 64-byte chunks
                            // before it is stored.
                            byte[] data = new byte[64];
                            int nRead;
                            while ((nRead = zipInputStream.read(data, 0, data.length)) != -1) {
                                buffer.write(data, 0, nRead);
                            }
                            // Stores the extracted bytes in the temporary file cache under the
                            // row's file name and gets a URL for them.
                            downUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sourceName, buffer.toByteArray(), 5000);
                            BillView view = (BillView)this.getView();
                            // Grants download permission on the new URL for this form and app,
                            // using the same permission item as the download check.
                            FileUtils.addDownloadPermission(view.getFormId(), downUrl, view.getFormShowParameter().getServiceAppId(),"4X555Q=I3=A7");
                        }
                    }
                } catch (Exception e) {
                    // Any failure while opening or reading the zip is reported as the same missing
                    // or broken package error as an empty URL.
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。", "MyContentPlugin_17", "imsc-cc"), 401);
                }
                if (StringUtils.isEmpty(downUrl)) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。", "MyContentPlugin_17", "imsc-cc"), 401);
                }
                this.getView().download(downUrl);
            }

        } catch (Exception e) {
            // Every failure, including the 401 errors thrown above, is wrapped into one localized
            // "download failed" message that includes the cause's text.
            String errMessage = String.format(ResManager.loadKDString("下载失败，%s请重试。", "MyContentPlugin_18", "imsc-cc"), e.getMessage());
            this.getView().showErrorNotification(errMessage);

        }
    }

    /**
     * Fetches the remote detail by package number. An empty number shows an error and returns
     * null. A successful result has its data re-serialized and parsed into ContentDetailModel, and
     * its content string normalized by NewResourceHelper.convertPInfoContent. Any other outcome
     * throws with the removed-package message.
     */
    private ContentDetailModel getInfoData(String number) throws KdXkIprmException {
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件路径获取失败。“内容包编码”为空。", "MyContentPlugin_19", "imsc-cc"));
            return null;
        }

        Map<String, Object> header = new HashMap<>(2);
        header.put("pkgNum", number);
        BizOperationResult bizOperationResult = GcpManager.getDetail(header);
        // Re-serializing the result data to JSON and parsing it again turns the generic payload
        // into the typed model.
        if (bizOperationResult != null && bizOperationResult.getSuccess()) {
            ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentDetailModel.class);
            contentDetailModel.setpInfoContent(NewResourceHelper.convertPInfoContent(contentDetailModel.getpInfoContent()));
            return contentDetailModel;
        }

        // A null result throws code 1001; otherwise the service's own error code is passed on,
        // which afterBindData uses to pick the message shown.
        throw new KdXkIprmException(ResManager.loadKDString("内容包已下架，请刷新列表。", "MyContentPlugin_0", "imsc-cc"),
                bizOperationResult == null ? 1001 : bizOperationResult.getErrorCode());

    }

    /**
     * Binding writes values such as brief, name and collectstatus into the model, so the check is
     * turned off here and the form closes without a save prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 强制不弹出数据变化提示
        e.setCheckDataChange(false);
    }
}
