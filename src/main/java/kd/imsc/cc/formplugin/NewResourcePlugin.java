/*
 * Shows the detail page of one cloud content package and runs its install, score, collect, preview
 * and download actions. In live mode, afterBindData fetches the package detail remotely by the
 * bill number set in afterCreateNewData. In preview mode, it parses a detail model passed by the
 * caller instead. setFormValue fills labels and entry rows, then stores the model as JSON in the
 * page cache; the install, score and download handlers read it back from there. entryRowClick
 * caches the last clicked row index, which the preview and download paths read through
 * getCurRowIndex. beforeDoOperation validates or cancels an operation, and afterDoOperation opens
 * the follow-up forms.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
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
 * 云内容包详情
 */
public class NewResourcePlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(NewResourcePlugin.class);
    private static final String OPERATION_KEY_INSTALL = "install";
    private static final String OPERATION_KEY_SCORE = "score";
    /**
     * Close-callback ids given to the child forms opened in afterDoOperation and matched again in
     * closedCallBack.
     */
    private static final String CALLBACK_KEY_LOAD_PACKAGE = "callback_iprm_loadpackage";
    private static final String CALLBACK_KEY_RESOURCE_SCORE = "callback_resource_score";
    private static final String CONTROL_RICH_TEXT = "richtexteditorap";
    private static final String ENTITY_LOAD_PACKAGE = "cc_loadpackage";
    private static final String ENTITY_RESOURCE_SCORE = "cc_resource_score";
    /**
     * Page-cache key for the serialized ContentDetailModel; setFormValue writes it, and the
     * install, score and download handlers read it through IprmHelper.getResourceInfo.
     */
    private static final String CACHE_KEY_RESOURCEINFO = "cache_key_resourceinfo";
    /**
     * Page-cache key for the last clicked entry row index; when nothing is cached, getCurRowIndex
     * returns -1.
     */
    private static final String CACHE_KEY_INDEX = "cache_key_index";
    private static final String CONTROL_TITLE = "labelaptitle";
    private static final String CONTROL_LABEL_INDUSTRY = "industry_1";
    private static final String CONTROL_LABEL_DOMAIN = "domain_1";
    private static final String CONTROL_LABEL_THEME = "theme";

    private static final String RATE_CONTROL = "rateap";
    private static final String LABEL_SCORE = "labelap2";
    private static final String RESOURCE_ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The billno custom parameter is copied into the model here so that setFormValueByApi can
        // read it during afterBindData.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String billno = (String) formShowParameter.getCustomParam("billno");
        this.getModel().setValue("billno", billno);
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.activeTab("tabpageap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only KdXkIprmException is caught, which setFormValueByApi raises through getInfoData
        // when the remote detail query fails.
        try {
            String preview = (String) this.getView().getFormShowParameter().getCustomParam("isPreView");
            EntryGrid resourceEntryGrid = (EntryGrid) this.getControl(RESOURCE_ENTRY);
            // Preview mode uses the JSON detail passed by the caller, so no remote call is made
            // and no browse is counted.
            if ("true".equals(preview)) {
                String contentDetailModel = (String) this.getView().getFormShowParameter().getCustomParam("contentDetailModel");
                setFormValue(JSON.parseObject(contentDetailModel, ContentDetailModel.class));

                // 隐藏分录中的预览与下载按钮
                DynamicObjectCollection resourceEntryData = (DynamicObjectCollection) this.getModel().getValue(RESOURCE_ENTRY);
                // The helper is called with true here and with false in the live branch; its
                // return value is ignored in preview mode.
                IprmHelper.hidePreviewAndDownloadOps(resourceEntryGrid, resourceEntryData, true);

                // Score, subscribe and collect buttons are disabled so that a preview cannot act
                // on the package.
                this.getView().setEnable(Boolean.FALSE, "bar_score", "subscribe", "subscribecanel", "collect", "collectcanel");
            } else {
                // Live mode loads the detail from the remote service; in this mode the helper's
                // return value decides whether the install button is visible.
                setFormValueByApi();
                DynamicObjectCollection resourceEntryData = (DynamicObjectCollection) this.getModel().getValue(RESOURCE_ENTRY);
                // 隐藏分录中的预览与下载按钮
                this.getView().setVisible(IprmHelper.hidePreviewAndDownloadOps(resourceEntryGrid, resourceEntryData, false), "bar_install");
            }
        } catch (KdXkIprmException ex) {
            // The default message is kept for most error codes, for example 1001 when the service
            // returned nothing; a network error code gets a fixed English text, and code 5002
            // shows the exception's own message.
            String msg = ResManager.loadKDString("内容包已下架，请刷新列表。", "NewResourcePlugin_0", "imsc-cc", new Object[0]);
            if (ex.getCode() == GcpManager.NETWORK_ERROR) {
                msg = "Network error!";
            }
            if (ex.getCode() == 5002) {
                msg = ex.getMessage();
            }

            // 如果是其他窗口打开，就用其他窗口提示;如果是当前窗口打开，则用当前窗口提示
            if (getView().getParentView() != null) {
                getView().returnDataToParent(msg);
            } else {
                getView().showErrorNotification(msg);
            }
            // The view is closed on every failure path, whichever way the message was delivered.
            getView().close();
        }
    }


    /**
     * 调用detail接口
     */
    private void setFormValueByApi() throws KdXkIprmException {
        // The bill number was placed in the model by afterCreateNewData.
        String resourceNumber = (String) this.getModel().getValue("billno");
        ContentDetailModel detailModel = getInfoData(resourceNumber);
        // getInfoData returns null only for an empty number, after it has already shown an error;
        // query failures throw instead.
        if (detailModel == null) {
            return;
        }
        // 浏览次数 +1
        NewResourceHelper.recordBrowseCount(resourceNumber);
        setFormValue(detailModel);
    }


    //给页面标签赋值
    private void setFormValue(ContentDetailModel detailModel) {
        Image image = (Image) this.getControl("picture");
        // Stores the value returned by PackUploadUtils.getPictureInfo under pictUrlCache; click
        // parses it as a JSON list of picture URLs.
        this.getView().getPageCache().put("pictUrlCache", PackUploadUtils.getPictureInfo(detailModel.getPicList(), image));
        //内容包名称
        Label label = (Label) this.getView().getControl(CONTROL_TITLE);
        label.setText(detailModel.getPkgName());
        //内容包编号
        Label billNo = (Label) this.getView().getControl("billno_1");
        billNo.setText(detailModel.getPkgNumber());
        //版本号
        setLabValueAndVisible("versions", detailModel.getVersion());
        //适用行业
        String indValue = StringUtils.getStringValue(ResourceInfoUtil.getIndustry(detailModel.getAdaindustry(), Boolean.FALSE));
        // Industry codes are turned into display text by ResourceInfoUtil; an empty result hides
        // the label.
        setLabValueAndVisible(CONTROL_LABEL_INDUSTRY, indValue);
        //适用领域
        String domainValue = StringUtils.getStringValue(ResourceInfoUtil.getDomain(detailModel.getDomain(), Boolean.FALSE));
        setLabValueAndVisible(CONTROL_LABEL_DOMAIN, domainValue);
        //类型
        String typeValue = StringUtils.getStringValue(ResourceInfoUtil.getClassification(detailModel.getClassification(), Boolean.FALSE));
        setLabValueAndVisible(CONTROL_LABEL_THEME, typeValue);

        //业务场景
        ContentHelper.setScene(detailModel.getScene(), getView());

        //内容包概述
        this.getModel().setValue("brief", detailModel.getPkgSummery());
        // updateView is needed to push the new brief value to the client.
        this.getView().updateView("brief");
        //提供者
        setLabValueAndVisible("writer", detailModel.getAuthorName());
        //提供组织
        Label creatorOrgLabel = (Label) this.getView().getControl("createorg");
        Object createOrg = detailModel.getCreateTeam();
        // A missing create team leaves the label text null rather than the string "null".
        creatorOrgLabel.setText(createOrg == null ? null : String.valueOf(createOrg));
        //发布日期
        Label releaseDateLabel = (Label) this.getView().getControl("data");
        Date releaseDate = detailModel.getReleaseDate();
        // Without a release date the label keeps whatever text it already had.
        if(releaseDate != null) {
            // Formats the date as year-month-day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            releaseDateLabel.setText(sdf.format(releaseDate));
        }
        //支持的应用版本
        Label appVisionLab = (Label) this.getView().getControl("appvisionstr");
        List<String> starryVersion = detailModel.getStarryVersion();
        boolean backwards = detailModel.isBackwards();
        StringBuilder appVision = new StringBuilder();
        // Joins the supported versions with a trailing comma and then deletes the last comma; for
        // example V5.0 and V6.0 become "V5.0,V6.0,", which is trimmed to "V5.0,V6.0". An empty
        // list leaves the text empty.
        starryVersion.forEach(y->appVision.append(y).append(','));
        if (appVision.length() > 0) {
            appVision.deleteCharAt(appVision.lastIndexOf(","));
        }
        // For a backwards-compatible package, the joined list is wrapped in the localized "and
        // above" template.
        appVisionLab.setText(backwards ? String.format(ResManager.loadKDString("%s及以上版本", "NewResourcePlugin_1", "imsc-cc", new Object[0]), appVision) : appVision.toString());
        //缓存需要使用模型的数据
        this.getPageCache().put(CACHE_KEY_RESOURCEINFO, SerializationUtils.toJsonString(detailModel));
        //内容包名称
        this.getModel().setValue("name", detailModel.getPkgName());
        //创建日期
        this.getModel().setValue("createdate", detailModel.getCreateDate());
        //内容亮点
        RichTextEditor contentHighlights = (RichTextEditor) this.getView().getControl("contenthighlights");
        contentHighlights.setText(detailModel.getLightDetail());
        this.getView().updateView("contenthighlights");
        //功能介绍
        setDetailText(detailModel.getDetailText());
        //包含内容
        this.refreshResourceList(detailModel);
        //评分
        String scoreVal = detailModel.getGrade();
        // The grade string goes to the model field, the score label and the Rate control; the Rate
        // needs a number, so for example "4.5" is parsed to 4.5.
        this.getModel().setValue("re_score", scoreVal);
        Label score =(Label) this.getControl(LABEL_SCORE);
        score.setText(scoreVal);
        Rate rate = (Rate) this.getView().getControl(RATE_CONTROL);
        rate.setRateScore(Double.valueOf(scoreVal));
        // 收藏操作状态
        this.getModel().setValue("collectstatus", CollectHelper.isCollect(detailModel.getPkgNumber(), RequestContext.get().getCurrUserId()) ? "collect" : "uncollect");

        Label installCountLabel = (Label) this.getView().getControl("loadtimeslabel");
        int loadingTimes = detailModel.getLoadTimes();
        // With a load count of 0, the icon and the count label are both hidden instead of showing
        // zero.
        if (0 == loadingTimes) {
            this.getView().setVisible(Boolean.FALSE, "vectorap", "loadtimeslabel");
        } else {
            installCountLabel.setText(String.valueOf(loadingTimes));
        }
    }

    /**
     * 根据值是否为空，设置标签控件值和显示隐藏
     *
     * @param key   控件key
     * @param value 控件值
     */
    private void setLabValueAndVisible(String key, String value) {
        Label label = (Label) this.getView().getControl(key);
        // The text is set even when empty, and the label is then hidden, so an empty value never
        // shows as a blank label.
        label.setText(value);
        this.getView().setVisible(!StringUtils.isEmpty(value), key);
    }

    /**
     * 功能介绍
     */
    private void setDetailText(String detailText) {
        // An empty text leaves the editor untouched; otherwise embedded base64 images are
        // converted by ResourceInfoUtil before display.
        if (!StringUtils.isEmpty(detailText)) {
            detailText = ResourceInfoUtil.convertFromBase64Image(detailText);
            RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl(CONTROL_RICH_TEXT);
            richTextEditor.setText(detailText);
            this.getView().updateView(CONTROL_RICH_TEXT);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Receives clicks from the controls registered in registerListener: the picture and the
        // two collect icons.
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        String billNo = (String) this.getModel().getValue("billno");
        // 预览图片
        if ("picture".equals(fieldKey)) {
            String pictUrlCacheStr = this.getView().getPageCache().get("pictUrlCache");
            // Rebuilds the URL list cached by setFormValue and opens the picture viewer at the
            // first image.
            List<String> pictUrlCache = SerializationUtils.fromJsonString(pictUrlCacheStr, List.class);
            this.getView().showPictureView(pictUrlCache.toArray(new String[]{}), 0);
        } else if ("collectpic".equals(fieldKey)) {
            // The collectpic icon runs CollectHelper's cancel-collect flow with this view and
            // plugin name, and the uncollectpic icon adds a collect.
            CollectHelper.cancelCollectClick(billNo, "cc_resourcenew", this.getView(), this.getPluginName());
        } else if ("uncollectpic".equals(fieldKey)) {
            CollectHelper.collectClick(billNo, "cc_mycontent", this.getView());
        }
    }

    /**
     * 刷新包内容列表
     */
    private void refreshResourceList(ContentDetailModel detailModel) {
        // pInfoContent is a JSON string whose "files" array lists the package's files; an empty
        // string leaves the entry rows as they were.
        String packStr = detailModel.getpInfoContent();
        if (StringUtils.isEmpty(packStr)) {
            return;
        }
        Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
        List<Map<String, Object>> contentList = (List) mapData.get("files");
        if (contentList != null) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(RESOURCE_ENTRY);
            // Existing rows are cleared before refilling, so a repeated refresh does not duplicate
            // rows.
            dynamicObjectCollection.clear();
            for (Map<String, Object> content : contentList) {
                DynamicObject dynamicObjectRow = dynamicObjectCollection.addNew();
                dynamicObjectRow.set("sourcename", content.get("fileName"));
                dynamicObjectRow.set("businessobjecttype", content.get("businessObjectType"));
                dynamicObjectRow.set("billName", content.get("billName"));
                dynamicObjectRow.set("dataencrypt", content.get("dataencrypt"));
                // The description is a map keyed by language name; the value for the current Lang
                // is used, and a language missing from the map leaves the field null.
                Map<String, String>  description = (Map<String, String>) content.get("description");
                if (description != null) {
                    dynamicObjectRow.set("description", description.get(Lang.get().name()));
                }
                dynamicObjectRow.set("packtype", content.get("packtype"));
            }
            // Redraws the grid so that the new rows appear on the client.
            this.getView().updateView(RESOURCE_ENTRY);
        }
    }

    /**
     * 调用内容包详情接口
     *
     * @param number 内容包编码
     */
    private ContentDetailModel getInfoData(String number) throws KdXkIprmException {
        // An empty number is reported here and returned as null rather than thrown, and each
        // caller handles the null.
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("附件路径获取失败。“内容包编码”为空。", "NewResourcePlugin_2", "imsc-cc", new Object[0]));
            return null;
        }

        Map<String, Object> header = new HashMap(4);
        // The detail query is keyed only by the package number under pkgNum.
        header.put("pkgNum", number);
        BizOperationResult bizOperationResult = GcpManager.getDetail(header);
        // A null result is given error code 1001, and an unsuccessful one keeps the service's
        // code; afterBindData later chooses the message shown from that code.
        if (bizOperationResult == null || !bizOperationResult.getSuccess()) {
            logger.error("查询云内容详情|失败结果|{}", JSON.toJSONString(bizOperationResult));
            throw new KdXkIprmException(ResManager.loadKDString("内容包已下架，请刷新列表。", "NewResourcePlugin_0", "imsc-cc", new Object[0]), bizOperationResult == null ? 1001 : bizOperationResult.getErrorCode());
        }
        // The generic data payload is serialized back to JSON and parsed again to obtain a typed
        // ContentDetailModel.
        ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentDetailModel.class);
        // pInfoContent is normalized by NewResourceHelper so that the later parsers of its "files"
        // array can read it.
        contentDetailModel.setpInfoContent(NewResourceHelper.convertPInfoContent(contentDetailModel.getpInfoContent()));
        return contentDetailModel;
    }

    /**
     * 加载提示文案
     */
    public static String getLoadTipHintMsg() {
        // Builds three localized tips joined by CRLF, with no separator after the last one.
        StringBuilder hintMsgBuilder = new StringBuilder();
        hintMsgBuilder.append(ResManager.loadKDString("1、建议先在测试环境加载验证，再加载到生产环境；", "NewResourcePlugin_3", "imsc-cc", new Object[0]));
        hintMsgBuilder.append("\r\n");
        hintMsgBuilder.append(ResManager.loadKDString("2、可能会更新已有数据，建议先备份数据；", "NewResourcePlugin_4", "imsc-cc", new Object[0]));
        hintMsgBuilder.append("\r\n");
        hintMsgBuilder.append(ResManager.loadKDString("3、可能出现加载异常，请根据日志处理。", "NewResourcePlugin_5", "imsc-cc", new Object[0]));

        return hintMsgBuilder.toString();
    }


    /**
     * 一些功能按钮
     * 安装、评分、收藏/取消收藏、下载
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Install opens the load-package form in a new main tab, built from the cached detail;
        // when nothing is cached, no form is opened.
        if (afterDoOperationEventArgs.getOperateKey().equals(OPERATION_KEY_INSTALL)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_LOAD_PACKAGE);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_LOAD_PACKAGE));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ContentDetailModel detailModel = IprmHelper.getResourceInfo(this.getPageCache().get(CACHE_KEY_RESOURCEINFO));
            if (detailModel == null) {
                return;
            }

            String packStr = detailModel.getpInfoContent();
            // contentList stays null when the package has no pInfoContent, and it is passed to
            // getLoadParam as null.
            List<Map<String, String>> contentList = null;
            if (!StringUtils.isEmpty(packStr)) {
                Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
                contentList = (List) mapData.get("files");
            }

            Map<String, Object> params = ResourceListProxy.getLoadParam(detailModel.getPkgName(), detailModel.getVersion(), detailModel.getPkgNumber(), contentList);
            // Forwards this view's isPreView parameter unchanged, which may be null, to the load
            // form.
            params.put("isPreView", this.getView().getFormShowParameter().getCustomParam("isPreView"));
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if (afterDoOperationEventArgs.getOperateKey().equals(OPERATION_KEY_SCORE)) {
            // Score opens a modal form keyed by the package number; closedCallBack reports the
            // result.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_RESOURCE_SCORE);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_RESOURCE_SCORE));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ContentDetailModel detailModel = IprmHelper.getResourceInfo(this.getPageCache().get(CACHE_KEY_RESOURCEINFO));
            if (detailModel != null) {
                Map<String, Object> params = new HashMap<>(12);
                params.put("form_key_billno", detailModel.getPkgNumber());

                formShowParameter.setCustomParams(params);
                this.getView().showForm(formShowParameter);
            }
        } else if (afterDoOperationEventArgs.getOperateKey().equals("uncollect") || afterDoOperationEventArgs.getOperateKey().equals("collect")) {
            //取消收藏、收藏后刷新页面
            this.getView().updateView();
        } else if ("download".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            try {
                // The row comes from the last row click; -1 means no row was clicked, so nothing
                // is downloaded.
                int index = getCurRowIndex();
                if (index < 0) {
                    return;
                }
                String sourceName = (String) this.getModel().getValue("sourcename", index);
                ContentDetailModel resourceInfo = IprmHelper.getResourceInfo(this.getPageCache().get(CACHE_KEY_RESOURCEINFO));
                if (resourceInfo != null) {
                    // The URL is built from the row's file name and the package number.
                    String downloadUrl = IprmFileUtils.getDownloadUrl(sourceName, resourceInfo.getPkgNumber());
                    BillView view = (BillView) this.getView();
                    // Registers download permission for this form and app with the same permission
                    // item string that beforeDoOperation checks, then starts the download.
                    FileUtils.addDownloadPermission(view.getFormId(), downloadUrl, view.getFormShowParameter().getServiceAppId(), "4X555Q=I3=A7");
                    view.download(downloadUrl);
                }
            } catch (Exception e) {
                // Any exception while building or starting the download ends in this tip instead
                // of an error.
                this.getView().showTipNotification(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。", "NewResourcePlugin_6", "imsc-cc", new Object[0]));
            }
        }
    }


    /**
     * 弹出框
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 取消收藏
        if ("uncollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // On Yes, the uncollect operation runs again with isAfterConfirm set, so
            // beforeDoOperation skips the confirmation this time; the package number comes back
            // from the JSON custom value stored when the dialog was shown.
            OperateOption operateOption = OperateOption.create();
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(params, Map.class);
            operateOption.setVariableValue("contentNumber", map.get("contentNumber"));
            operateOption.setVariableValue("isCollect", "false");
            operateOption.setVariableValue("isAfterConfirm", "true");
            this.getView().invokeOperation("uncollect", operateOption);
        } else if ("cancelcollect".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String params = messageBoxClosedEvent.getCustomVaule();
            Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(params, Map.class);
            // The cancelcollect confirmation removes the collect directly through CollectHelper,
            // shows success only when that returns true, and refreshes in either case.
            boolean isSuccess = CollectHelper.collect(map.get("contentNumber"), RequestContext.get().getCurrUserId(), false);
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。", "NewResourcePlugin_8", "imsc-cc", new Object[0]));
            }
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The load-package form needs no follow-up when it closes.
        if (actionId.equals(CALLBACK_KEY_LOAD_PACKAGE)) {
            // 直接关闭，无需处理
        } else if (actionId.equals(CALLBACK_KEY_RESOURCE_SCORE)) {
            // The score form returns a map; submitSuccess is read through toString, so both a
            // Boolean true and the string "true" count as success.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map){
                Map<String, Object> data = (Map<String, Object>) returnData;
                boolean submitSuccess = Boolean.parseBoolean(data.get("submitSuccess").toString());
                if (submitSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "NewResourcePlugin_9", "imsc-cc", new Object[0]));
                }
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check means the values written by setFormValue do not
        // trigger the unsaved-changes prompt on close.
        e.setCheckDataChange(false);
    }

    @Override
    public void registerListener(EventObject e) {
        // Row clicks feed entryRowClick, and the picture and icon clicks feed click.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        Image image = (Image) this.getControl("picture");
        image.addClickListener(this);
        this.addClickListeners("collectpic");
        this.addClickListeners("uncollectpic");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The index stays cached until another row is clicked, so preview and download act on the
        // last clicked row.
        this.getPageCache().put(CACHE_KEY_INDEX, SerializationUtils.toJsonString(evt.getRow()));
    }

    /**
     * 获取当前行
     */
    private int getCurRowIndex() {
        // Returns -1 when no row has been cached; a cached "2" yields 2.
        int value = -1;
        String content = this.getPageCache().get(CACHE_KEY_INDEX);
        if (!StringUtils.isBlank(content)) {
            value = SerializationUtils.fromJsonString(content, Integer.class);
        }

        return value;
    }

    /**
     * 操作前限制
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Setting cancel on args stops the operation before afterDoOperation runs.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Preview needs a clicked row; when there is none, the operation is cancelled.
        if ("previewfile".equals(operateKey)) {
            int index = this.getCurRowIndex();
            if (index < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中行。", "NewResourcePlugin_10", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }
            String sourceName = this.getModel().getValue("sourcename", index).toString();
            // Only names ending in .xlsx or .zip continue, so "a.xlsx" passes and "a.csv" stops
            // with the tip.
            if (StringUtils.isEmpty(sourceName) || !(sourceName.endsWith(".xlsx") || sourceName.endsWith(".zip"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。", "NewResourcePlugin_11", "imsc-cc", new Object[0]));
                return;
            }

            // An encrypted row shows a tip and stops before the preview form opens.
            boolean isDataEncrypt = (boolean) this.getModel().getValue("dataencrypt", index);
            if (isDataEncrypt) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法预览。", "NewResourcePlugin_12", "imsc-cc", new Object[0]));
                return;
            }
            // The preview model is built from a fresh remote fetch rather than from the cache;
            // null means the fetch failed and was already reported.
            DataPackageInputModel model = getDataPackageInputModel();
            if (model == null) {
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_excelpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The preview form receives the model as JSON under c_c_i and the file name under
            // p_f_n.
            formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
            formShowParameter.setCustomParam("p_f_n", sourceName);
            this.getView().showForm(formShowParameter);
        } else if (OPERATION_KEY_INSTALL.equals(operateKey)) {
            // Install checks are skipped in preview mode.
            String isPreView = (String) this.getView().getFormShowParameter().getCustomParam("isPreView");
            if ("true".equals(isPreView)) {
                return;
            }
            try {
                // An empty number is turned into an exception with code 1001, which the catch
                // below converts into a cancel.
                String number = this.getModel().getValue("billno").toString();
                if (StringUtils.isEmpty(number)) {
                    throw new KdXkIprmException(ResManager.loadKDString("内容包编码为空，请提交评价反馈或稍后再试。", "NewResourcePlugin_13", "imsc-cc", new Object[0]), 1001);
                }

                // The detail is fetched again so that the language and version checks use the
                // current server data.
                ContentDetailModel detailModel = getInfoData(number);
                if (null == detailModel) {
                    throw new KdXkIprmException(ResManager.loadKDString("内容包详情查询为空，请提交评价反馈或稍后再试。", "NewResourcePlugin_14", "imsc-cc", new Object[0]), 1001);
                }

                //【内容包支持语言】
                String supportlanguage = detailModel.getSupportlanguage();
                if (StringUtils.isNotEmpty(supportlanguage)) {
                    // supportlanguage is a comma list compared exactly with Locale.toString; for
                    // example "zh_CN,en_US" admits a user whose locale is en_US.
                    String[] langs = supportlanguage.split(",");
                    if (!Arrays.asList(langs).contains(RequestContext.get().getLang().getLocale().toString())) {
                        args.setCancel(true);
                        getView().showErrorNotification(ContentHelper.getLanguageAuthenTips());
                        return;
                    }
                }

                //版本检查判断
                List<Version> versions = VersionService.getVersionInfos();
                //  是否向后兼容
                boolean backwards = detailModel.isBackwards();
                // 获取当前系统版本
                Optional<Version> constellation = versions.stream().filter(o -> o.getProductNumber().startsWith("constellation_")).findFirst();
                // 内容包支持的版本
                List<String> starryVersion = detailModel.getStarryVersion().stream().map(o -> o.split("V")[1]).sorted(ContentHelper.versionComparator()).collect(Collectors.toList());
                // When no such product is found, the install goes ahead unchecked.
                if (!constellation.isPresent()) {
                    return;
                }
                //系统版本号去掉第四位
                String version = removeLastVersion(constellation.get().getVersion());
                // 如果内容包限制版本包含当前系统版本号则加载
                if (starryVersion.contains(version)) {
                    return;
                }

                // The last sorted element is the highest; an empty list has none, so it is refused.
                String maxVersion = starryVersion.isEmpty() ? null : starryVersion.get((starryVersion.size() - 1));
                //如果当前系统版本不低于内容包最高版本并且向后兼容则加载
                if (backwards && maxVersion != null && ContentHelper.versionComparator().compare(maxVersion, version) <= 0) {
                    return;
                }

                // Every case not accepted above is cancelled with the version message.
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("内容包不适用于当前系统版本。", "NewResourcePlugin_15", "imsc-cc", new Object[0]));
            } catch (KdXkIprmException e) {
                // A failure in any check or in the fetch cancels the install and shows the
                // exception's message.
                args.setCancel(true);
                logger.error("加载操作|校验异常|", e);
                getView().showErrorNotification(e.getMessage());
            }
        } else if (operateKey.equals("uncollect") || operateKey.equals("collect")) {
            // Collect passes the package number and isCollect=true to the operation through its
            // option variables.
            String number = this.getModel().getDataEntity().getString("billno");
            switch (operateKey) {
                case "collect":
                    formOperate.getOption().setVariableValue("contentNumber", number);
                    formOperate.getOption().setVariableValue("isCollect", "true");
                    break;
                case "uncollect":
                    //当不是二次确认弹窗的取消收藏点击
                    if (!formOperate.getOption().containsVariable("isAfterConfirm")) {
                        // The callback id is the operate key "uncollect", which confirmCallBack
                        // matches.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
                        Map<Integer, String> btnNameMaps = new HashMap<>();
                        // Custom button labels, keyed by their MessageBoxResult values.
                        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "NewResourcePlugin_16", "imsc-cc", new Object[0]));
                        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "NewResourcePlugin_17", "imsc-cc", new Object[0]));
                        Map<String, String> params = new HashMap<>();
                        String contentName = this.getModel().getDataEntity().getString("name");
                        params.put("contentNumber", number);
                        String confirmTip = String.format(ResManager.loadKDString("云内容“%s”，请确认是否取消收藏？", "NewResourcePlugin_18", "imsc-cc", new Object[0]), contentName);
                        // The package number travels as the dialog's JSON custom value back to
                        // confirmCallBack.
                        this.getView().showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(params));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        } else if ("download".equals(operateKey)) {
            // Download needs a clicked row.
            int index = this.getCurRowIndex();
            if (index < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中行", "NewResourcePlugin_19", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The current user must hold this permission item in app cc on cc_resourcenew;
            // otherwise the download is cancelled.
            boolean blnPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cc", "cc_resourcenew", "4X555Q=I3=A7");
            if (!blnPermission) {
                this.getView().showTipNotification(ResManager.loadKDString("没有“下载”权限，请联系管理员。", "NewResourcePlugin_20", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Encrypted rows cannot be downloaded, so the operation is cancelled.
            boolean isDataEncrypt = (boolean) this.getModel().getValue("dataencrypt", index);
            if (isDataEncrypt) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法下载。", "NewResourcePlugin_21", "imsc-cc", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 获取数据包封装实体
     */
    DataPackageInputModel getDataPackageInputModel() {
        // The fetch error is logged and shown, and detailModel stays null so that the caller gets
        // null.
        ContentDetailModel detailModel = null;
        try {
            detailModel = getInfoData(this.getModel().getValue("billno").toString());
        }catch (KdXkIprmException ex){
            logger.error(ex);
            getView().showErrorNotification(ex.getMessage());
        }
        // A failed query is shown; callers get null when there is no detail.
        if(detailModel == null || ObjectUtils.isEmpty(detailModel)) {
            logger.error("getDataPackageInputModel dataMap is null. billno : {}", getModel().getValue("billno").toString());
            return null;
        }
        // String.valueOf turns a missing field into the text "null".
        String id = String.valueOf(detailModel.getPkgNumber());
        String name = String.valueOf(detailModel.getPkgName());
        String version = String.valueOf(detailModel.getVersion());
        // Maps each file name to its businessObjectType; when file names repeat, the last entry
        // wins.
        Map<String, String> billNameMap = new HashMap<>();
        String packStr = detailModel.getpInfoContent();
        if (!StringUtils.isEmpty(packStr)) {
            Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
            List<Map<String, String>> contentList = (List) mapData.get("files");
            if (contentList != null) {
                for (Map<String, String> content : contentList) {
                    billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
                }
            }
        }
        return new DataPackageInputModel.Builder()
                .id(id)
                .name(name)
                .ver(version)
                .objInfoMap(billNameMap)
                .build();
    }
    /**
     * Only versions with exactly four dot-separated parts lose the last part; others, and null or
     * empty input, are returned as they are.
     */
    private String removeLastVersion(String version){
        if(StringUtils.isNotEmpty(version)){
            String [] split = version.split("\\.");
            if(split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

}
