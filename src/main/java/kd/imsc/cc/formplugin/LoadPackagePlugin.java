/*
 * Lists the sub-packages of a content package in a grid and installs the ticked ones as a
 * background job. On creation it builds a DataPackageInputModel from the form's custom parameters
 * and starts an install check through DataPackageInstallerProxy, with this plugin as the listener.
 * The grid rows are built in checkDataPackageReplaceCallBack. Pressing install runs listing,
 * language and product-version checks in beforeDoOperation, then a dependency check and confirm
 * prompts in afterDoOperation; a Yes submits the model, the ticked rows' replacement data and the
 * per-row import settings. When the progress form closes, its feedback JSON is replayed through
 * the same progress, finish and fail listener methods, and the page cache carries row indexes
 * between a click and the dialog that answers it.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.builder.ShowParameterBuilder;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.business.helper.FormOpenHelper;
import kd.imsc.cc.business.helper.LoadPackageHelper;
import kd.imsc.cc.business.helper.installprogress.InstallProgressHelper;
import kd.imsc.cc.business.helper.installprogress.InstallProgressServiceTaskImpl;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.iprm.IprmHelper;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.InstallFailResult;
import kd.imsc.cc.common.entity.InstallFeedbackResult;
import kd.imsc.cc.common.entity.InstallFinishResult;
import kd.imsc.cc.common.entity.InstallSubDataResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.model.ContentDetailModel;
import kd.imsc.cc.formplugin.helper.ContentHelper;

/**
 * 加载内容包
 */
public class LoadPackagePlugin extends AbstractFormPlugin implements IDataPackageInstallListener, RowClickEventListener, ProgresssListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(LoadPackagePlugin.class);

    private static final String BTN_INSTALL = "btninstall";
    private static final String BTN_CANCEL = "btncancel";
    private static final String CONTROL_ENTRYENTITY = "entryentity";
    private static final String CONTROL_ROW_OPERATIONCOLUMNAP = "operationcolumnap";
    private static final String ENTRY_FIELD_SOURCE_OBJECT = "sourceobject";//安装文件对象
    private static final String ENTRY_FIELD_SOURCE_NAME = "sourcename";
    private static final String ENTRY_FIELD_BILLNAME = "billname";
    private static final String ENTRY_FIELD_BUSINESSOBJECTTYPE = "businessobjecttype";
    private static final String ENTRY_FIELD_CHECK_RESULT = "checkresult";
    /**
     * Entry field holding the row's replacement rules as JSON text; an empty value means the row
     * has nothing to replace, which hides the selectbasedata operation item and blocks that
     * operation.
     */
    private static final String ENTRY_FIELD_REPLACE_MAP = "replacemap";
    /**
     * Entry field holding the display form of the replacement rules, a map from display name to
     * the chosen value's caption.
     */
    private static final String ENTRY_FIELD_SELECTEDDATA = "selecteddata";
    private static final String ENTRY_FIELD_INSTALL_RESULT = "installresult";
    private static final String ENTRY_FIELD_OBJECT_ROAD = "objectroad";
    private static final String ENTRY_FIELD_INSTALLFORMID = "installformid";
    /**
     * Entry field holding the id of the cc_installlog record; it is set by the finish callback and
     * read by the view-log hyperlink.
     */
    private static final String ENTRY_FIELD_INSTALLLOGID = "installlogid";
    /**
     * Entry field whose text must be "true" before the business-object hyperlink opens a form.
     */
    private static final String ENTRY_FIELD_OPEN="open";

    private static final String ENTITY_SELECTBASEDATA = "cc_selectbasedata";
    private static final String ENTITY_CC_INSTALLLOG = "cc_installlog";
    private static final String ENTITY_CC_INSTALLLOGSHOW = "cc_installlogshow";
    private static final String ENTITY_BOS_USER = "bos_user";
    private static final String ENTITY_BOS_ORG = "bos_org";

    /**
     * Callback ids route the answers of dialogs and confirms opened here back to confirmCallBack
     * or closedCallBack.
     */
    private static final String CALLBACK_KEY_SELECTBASEDATA = "callback_selectbasedata";
    private static final String CALLBACK_KEY_BTN_INSTALL = "callback_btninstall";
    private static final String CALLBACK_KEY_CHECK_DEPENDENCY = "callback_checkdependency";
    private static final String CALLBACK_KEY_INSTALL_PROGRESS = "callback_installprogress";
    /**
     * Page-cache key for the row index of the last row click, stored as JSON text.
     */
    private static final String CACHE_KEY_INDEX = "cache_key_index";
    private static final String OPERATION_KEY_SELECTBASEDATA = "selectbasedata";
    private static final String CONTROL_PROGRESS = "progressbarap";//进度条
    private static final String CONTROL_PROGRESS_TIPS = "progresstips";
    private static final String CALLBACK_KEY_RESOURCE_SCORE = "callback_resource_score";

    /**
     * Page-cache key for the focus row saved when the key-field dialog opens, stored as plain text
     * and read back by the keyFieldClose callback.
     */
    private static final String CLICK_ROW_INDEX_CACHE = "clickRowIndexCache";


    /**
     * Returns the row saved by entryRowClick, or -1 when no row has been cached yet; callers treat
     * any negative value as "no row chosen". Row 3, for example, is cached as the JSON text "3"
     * and read back as 3.
     */
    private int getCurRowIndex() {
        int value = -1;
        String content = getPageCache().get(CACHE_KEY_INDEX);
        if (!StringUtils.isBlank(content)) {
            value = (int) SerializationUtils.fromJsonString(content, Integer.class);
        }
        return value;
    }

    /**
     * Serialises the index to JSON so getCurRowIndex can parse it back as an Integer.
     */
    private void setCurRowIndex(Object value) {
        getPageCache().put(CACHE_KEY_INDEX, SerializationUtils.toJsonString(value));
    }

    /**
     * 创建数据之后
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Copies the package name and code from the opening parameters into the header fields,
        // then runs the install check.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String name = (String) formShowParameter.getCustomParam("form_key_name");//内容名称
        String billno = (String) formShowParameter.getCustomParam("form_key_billno");//内容编码

        this.getModel().setValue("name", name);
        this.getModel().setValue("billno", billno);

        //UI初始化，查询内容包信息
        DataPackageInputModel model = getDataPackageInputModel();
        // The check runs with this plugin as its listener, so any results come back through the
        // listener methods below.
        if (model != null) {
            DataPackageInstallerProxy installerProxy = new DataPackageInstallerProxy(model, this);
            installerProxy.invokeDataPackageInstallCheck();
        }

    }

    /**
     * Ticks every existing row by passing indexes 0 to size-1; with three rows the grid receives
     * {0, 1, 2}.
     */
    @Override
    public void afterBindData(EventObject e) {
        //默认勾选所有分录数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entryEntity) && !entryEntity.isEmpty()) {
            int size = entryEntity.size();
            EntryGrid entryGrid = this.getView().getControl(CONTROL_ENTRYENTITY);
            int[] rowIndexes = new int[size];
            for (int i = 0; i < size; i++) {
                rowIndexes[i] = i;
            }
            entryGrid.selectRows(rowIndexes, 0);
        }

        // 获取内容包来源的类型
        String type = (String) this.getView().getFormShowParameter().getCustomParam("tabSelectType");
        // 获取是否预览标记
        String isPreView = (String) this.getView().getFormShowParameter().getCustomParam("isPreView");
        // In preview mode the install and score buttons are disabled; any other value, including a
        // missing one, leaves them enabled.
        getView().setEnable(!"true".equals(isPreView), BTN_INSTALL, "btnscore");
        // The score button is hidden when the package comes from the local tab.
        this.getView().setVisible(!"localtab".equals(type), "btnscore");

    }

    /**
     * Calls toString on the code, name and version parameters, so those three must be present or a
     * NullPointerException follows. The tab type, resource file and entry-info map may be absent
     * and are passed on as null.
     */
    private DataPackageInputModel getDataPackageInputModel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String id = formShowParameter.getCustomParam("form_key_billno").toString();
        String name = formShowParameter.getCustomParam("form_key_name").toString();
        String version = formShowParameter.getCustomParam("form_key_version").toString();
        // 获取tab标签类型
        String type = (String) formShowParameter.getCustomParam("tabSelectType");
        // 获取资源包file fullPath
        String resourceFile = (String) formShowParameter.getCustomParam("resourcefile");
        Map<String, String> billNameMap = (Map<String, String>) formShowParameter.getCustomParam("form_key_entryinfo");
        return new DataPackageInputModel.Builder().id(id).name(name).ver(version).
                type(type).resourceFileUrl(resourceFile).objInfoMap(billNameMap).build();
    }

    /**
     * Row clicks feed the cached row index used by the grid operations, and hyperlink clicks open
     * business forms or install logs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_INSTALL, BTN_CANCEL, "keyfieldshow"});
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 界面click事件
     *
     * @param evt 点击事件对象
     */
    @Override
    public void click(EventObject evt) {
        // Cancel closes the view; keyfieldshow opens the cc_select_keyfields dialog for the
        // focused row, and that dialog answers under "keyFieldClose".
        Object source = evt.getSource();
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (key.equals("btncancel")) {
                this.getView().close();
            } else if (kd.bos.dataentity.utils.StringUtils.equals(key, "keyfieldshow")) {
                int focusRow = getFocusRow();
                // The focus row is cached before the dialog opens so that the close callback
                // writes the chosen key field back to this row even if focus moves meanwhile.
                getView().getPageCache().put(CLICK_ROW_INDEX_CACHE, String.valueOf(focusRow));
                String entityNumber = (String) this.getModel().getValue(ENTRY_FIELD_BILLNAME, focusRow);
                // A row without a form id has no fields to choose from, so no dialog is opened.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(entityNumber)) {
                    return;
                }
                String keyFieldsEntry = (String) this.getModel().getValue("keyfields");
                Map<String, Object> param = new HashMap<>(2);
                param.put("entityNumber", entityNumber);
                param.put("keyfields", keyFieldsEntry);
                CloseCallBack closeCallBack = new CloseCallBack(this, "keyFieldClose");
                FormShowParameter formShowParameter = ShowParameterBuilder
                        .formShowParameter("cc_select_keyfields", ShowType.Modal, param, null, null, closeCallBack);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Reads the focus row straight from the grid's client state, not from the cached row index.
     */
    private int getFocusRow() {
        EntryGrid entryEntity = this.getView().getControl(CONTROL_ENTRYENTITY);
        return entryEntity.getEntryState().getFocusRow();
    }


    /**
     * Handles two confirms. A Yes to the load notice gathers the ticked rows and submits the
     * install job. A Yes to the dependency warning shows the load notice, whose answer comes back
     * here under the install key.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals(CALLBACK_KEY_BTN_INSTALL) && evt.getResult().equals(MessageBoxResult.Yes)) {
            //加载
            EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            // An empty selection is reported here, because checkDependency lets it through to the
            // load notice.
            if (rows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要加载的数据。", "LoadPackagePlugin_0", "imsc-cc", new Object[0]));
                return;
            }
            DataPackageInputModel model = this.getDataPackageInputModel();
            if (model != null) {
                //获取勾选行的选中的数据包文件地址对应的java对象。
                Map<String, DataPackageModifyResult> replaceData = this.getDataPackageReplaceAsync();
                Map<String, Object> jobParam = new HashMap<>(2);
                Map<String, Map<String, String>> resourceEntryConfig = getResourceEntryConfig();
                jobParam.put("job_param_model", JSON.toJSONString(model));
                jobParam.put("job_param_replaceData", JSON.toJSONString(replaceData));
                jobParam.put("resourceEntryConfig", JSON.toJSONString(resourceEntryConfig));
                // The job runs InstallProgressServiceTaskImpl with the three JSON strings as
                // parameters; closing the progress form triggers closedCallBack under
                // CALLBACK_KEY_INSTALL_PROGRESS, which applies the results to the grid.
                InstallProgressHelper.buildAndCommitJobFormInfo(getView(), InstallProgressServiceTaskImpl.class.getName(),
                        jobParam, new CloseCallBack(this,CALLBACK_KEY_INSTALL_PROGRESS));
            }
        } else if (evt.getCallBackId().equals(CALLBACK_KEY_CHECK_DEPENDENCY)
                && evt.getResult().equals(MessageBoxResult.Yes)) {
            // 是否继续加载
            showLoadTip();
        }


    }

    /**
     * 获取资源包下每个实体的配置信息
     *
     * @return
     */
    private Map<String, Map<String, String>> getResourceEntryConfig() {
        // Maps each row's form id to its import action and key fields, for example {"bd_x":
        // {"dataImportType": "overridenew", "keyFields": "id"}}. Every row is included, ticked or
        // not, and when two rows share a form id the later row overwrites the earlier.
        Map<String, Map<String, String>> result = new HashMap<>(2);
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        for (DynamicObject entryRow : entryData) {
            Map<String, String> actionInfo = new HashMap<>(2);
            actionInfo.put("dataImportType", entryRow.getString("action"));
            actionInfo.put("keyFields", entryRow.getString("keyfields"));
            result.put(entryRow.getString(ENTRY_FIELD_BILLNAME), actionInfo);
        }
        return result;

    }

    /**
     * The listener runs as grid rows are packaged for the client. It hides the selectbasedata item
     * in the row operation column when the row's replacement map is empty, so only rows with
     * replacement rules offer it.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = getControl(CONTROL_ENTRYENTITY);
        entryGrid.addPackageDataListener((pkEvent) -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                if (CONTROL_ROW_OPERATIONCOLUMNAP.equalsIgnoreCase(((OperationColumn) (pkEvent.getSource())).getKey())) {

                    //根据数据是否为空设置操作列可用状态
                    String content = pkEvent.getRowData().get(ENTRY_FIELD_REPLACE_MAP).toString();
                    // The formatted value of an operation column is its list of items, so the cast
                    // gives direct access to each item's visibility.
                    List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        if (OPERATION_KEY_SELECTBASEDATA.equalsIgnoreCase(operationColItem.getOperationKey())) {
                            operationColItem.setVisible(!kd.bos.dataentity.utils.StringUtils.isEmpty(content));
                            break;
                        }
                    }
                }
            }
        });

        // The listener is added before the base initialisation.
        super.initialize();
    }

    /**
     * 分录超链接点击逻辑
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Handles two link columns. The business-object column opens the row's form, and the
        // object-road column shows the row's sub-package install log.
        int index = hyperLinkClickEvent.getRowIndex();
        if (hyperLinkClickEvent.getFieldName().equals(ENTRY_FIELD_BUSINESSOBJECTTYPE )) {
            String isOpen = (String) this.getModel().getValue(ENTRY_FIELD_OPEN, index);
            String formId = (String) this.getModel().getValue(ENTRY_FIELD_BILLNAME, index);

            // A form opens only when the row's open flag is the text "true" and it has a form id;
            // every other case shows the not-supported tip.
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(isOpen) && "true".equals(isOpen)
                    && !kd.bos.dataentity.utils.StringUtils.isBlank(formId)) {

                // Form ids of two characters or fewer get the same not-supported tip, so an id
                // such as "ab" never reaches FormOpenHelper.
                if (kd.bos.dataentity.utils.StringUtils.isBlank(formId) || formId.length() <= 2) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持查看此类数据。",
                            "LoadPackagePlugin_1", "imsc-cc", new Object[0]));
                    return;
                }
                // The form type stored on the row decides how FormOpenHelper opens the form,
                // except for the one id overridden below.
                String formType = (String) this.getModel().getValue("formtype", index);
                // ai_vchtemplate_configs 以动态表单方式打开
                if ("ai_vchtemplate_configs".equals(formId)) {
                    formType = "bos_dynamicform";
                }

                FormOpenHelper.openBusinessForm(this, formId, formType);

            } else {
                getView().showTipNotification(ResManager.loadKDString("暂不支持查看此类数据。",
                        "LoadPackagePlugin_1", "imsc-cc", new Object[0]));
            }
            return;
        }
        if (hyperLinkClickEvent.getFieldName().equals(ENTRY_FIELD_OBJECT_ROAD)) {
            String logId = (String) this.getModel().getValue(ENTRY_FIELD_INSTALLLOGID, index);
            String fileName = (String) this.getModel().getValue(ENTRY_FIELD_SOURCE_NAME, index);
            logger.info("查看日志：" + logId);
            // Before an install finishes the row has no log id, so the link does nothing.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(logId)) {
                return;
            }
            // The log record is loaded by id, and its sub-install entries are searched for the one
            // whose subtitle equals this row's full source name, extension included.
            DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, ENTITY_CC_INSTALLLOG);
            DynamicObjectCollection subInstallEntry = logObj.getDynamicObjectCollection("sub_install_entry");
            // Stays empty when no entry matches, and the log form is then opened with an empty
            // text value.
            String largeTextTag = "";
            for (DynamicObject subLog : subInstallEntry) {
                if (subLog.getString("subtitle").equals(fileName)) {
                    largeTextTag = subLog.getString("subinstallmsg_tag");
                    break;
                }
            }
            // Opens cc_installlogshow as a modal with the matched entry's text tag and the lock
            // flag set.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(ENTITY_CC_INSTALLLOGSHOW);
            showParameter.setCaption(ResManager.loadKDString("子包安装日志",
                    "LoadPackagePlugin_2", "imsc-cc", new Object[0]));
            showParameter.setCustomParam("lock", true);
            showParameter.setCustomParam("largeTextValue", largeTextTag);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
        return;
    }


    /**
     * 根据内容包id获取内容包信息处理回调方法
     *
     * @param totalPackageCount 获取的内容包子包总数
     * @param subPackageCount   成功读取的子包总数
     */
    @Override
    public void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount) {

    }

    /**
     * 内容包中具体单个子包安装处理回调方法
     *
     * @param fileName      内容包中子包 数据包名称
     * @param installResult 内容包中子包 数据包安装结果
     */
    @Override
    public void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus) {

        // Updates the first row whose source name, minus its extension, matches fileName. It
        // records the sub-status as the install result, keeps the form id unless a new one is
        // given, and shows the view-log label. The grid is then refreshed. closedCallBack calls
        // this for each sub-result of a finished job.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        //安装内容包中的实体时
        //更新操作列；更新安装结果
        for (DynamicObject dynamicObject : dynamicObjects) {
            String sourcename = dynamicObject.getString("sourcename");
            // fileName comes without its extension; the row's name must match it exactly, as in
            // the finish callback below.
            if (!IprmFileUtils.getFileNameWithOutExtension(sourcename).equals(fileName)) {
                continue;
            }
            dynamicObject.set(ENTRY_FIELD_INSTALL_RESULT, subStatus);
            // A null form id leaves any value already on the row unchanged.
            if (installResult.getFormId() != null) {
                dynamicObject.set(ENTRY_FIELD_INSTALLFORMID, installResult.getFormId());
            }
            dynamicObject.set(ENTRY_FIELD_OBJECT_ROAD, ResManager.loadKDString("查看日志", "LoadPackagePlugin_3", "imsc-cc", new Object[0]));
            // Only the first matching row is updated, so duplicate source names leave later rows
            // untouched.
            break;
        }
        getView().updateView(CONTROL_ENTRYENTITY);
    }

    /**
     * 内容包安装完成结果回调记录
     *
     * @param installMsg 提示信息
     * @param id         内容包安装信息单表 数据Id
     * @param status     安装信息
     */
    @Override
    public void dataPackageInstallFinish(String installMsg, String id, int status, List<String> fileNames) {
        // Every row whose full source name appears in fileNames gets the view-log label and the
        // log record id; with fileNames ["a.xlsx"], a row "a.xlsx" is updated and a row "b.xlsx"
        // is skipped. The status argument is only received here, never read.
        logger.info("installMsg {} ", installMsg);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fileName = dynamicObject.get(ENTRY_FIELD_SOURCE_NAME).toString();
            if (!ArrayUtils.contains(fileNames.toArray(), fileName)) {
                continue;
            }

            dynamicObject.set(ENTRY_FIELD_OBJECT_ROAD, ResManager.loadKDString("查看日志", "LoadPackagePlugin_3", "imsc-cc", new Object[0]));
            dynamicObject.set(ENTRY_FIELD_INSTALLLOGID, id);

        }
        getView().updateView(CONTROL_ENTRYENTITY);
    }

    /**
     * 内容包中具体单个子包安装失败回调记录
     *
     * @param code
     * @param errMsg
     */
    @Override
    public void dataPackageInstallFail(int code, String errMsg) {
        // A failure is logged and shown as a tip; no row is changed.
        logger.error("dataPackageInstallFail code {} msg {}", code, errMsg);
        this.getView().showTipNotification(errMsg);
    }

    /**
     * 检测内容包替换数据内容处理
     *
     * @param beforeDataPackageMap 内容包原装替换数据
     * @return
     */
    @Override
    public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
        // Builds one grid row per sub-package config, skipping "upload" packs. Each row gets
        // defaults for its import action, key fields and replacement values, its check text and
        // the serialised config, and only never-installed rows are pre-ticked.
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        Map<String, String> billNameMap = new HashMap<>(4);
        // The entry-info parameter maps sub-package names to object type captions; if it is not a
        // map, rows get no caption.
        Object entryInfo = this.getView().getFormShowParameter().getCustomParam("form_key_entryinfo");
        if (entryInfo instanceof Map) {
            billNameMap = (Map<String, String>) entryInfo;
        }
        // Sized for every config as an upper bound; only the first selectCount slots are filled
        // and used.
        int[] selectRows = new int[beforeDataPackageMap.size()];
        // rowIndex is the grid index of the row just added, and it advances only for rows actually
        // added. selectCount counts only the rows pre-ticked because they were never installed. The
        // two differ once any row is skipped or already installed.
        int selectCount = 0;//别删除，勾选行changeSet多条数据
        int rowIndex = 0;
        for (Map.Entry<String, DataPackageModifyConfig> entry : beforeDataPackageMap.entrySet()) {

            DataPackageModifyConfig dataPackageModifyConfig = entry.getValue();
            String packType = dataPackageModifyConfig.getPackType();
            // 自定义上传的包不展示
            if (kd.bos.dataentity.utils.StringUtils.equals(packType, "upload")) {
                continue;
            }
            DynamicObject entryRow = entryData.addNew();
            entryRow.set(ENTRY_FIELD_SOURCE_NAME, entry.getKey());
            String objName = billNameMap.get(entry.getKey());
            if (objName != null) {
                entryRow.set(ENTRY_FIELD_BUSINESSOBJECTTYPE, objName);
            }
            //添加可导入类型。
            int importType = dataPackageModifyConfig.getImportType();
            entryRow.set("importtype", importType);
            // Only import types 1 and 2 allow the user to edit the action and key fields; other
            // types are locked and get a null action.
            boolean isGeneral = (importType == 1) || (importType == 2);
            getView().setEnable(isGeneral, rowIndex, "keyfieldshow", "action");
            if (isGeneral) {
                // An empty import type in the config defaults to "overridenew", and empty key
                // fields default to "id", whose display name comes from LoadPackageHelper.
                entryRow.set("action", kd.bos.dataentity.utils.StringUtils.isEmpty(dataPackageModifyConfig.getDataImportType())
                        ? "overridenew" : dataPackageModifyConfig.getDataImportType());
                String keyFields = kd.bos.dataentity.utils.StringUtils.isEmpty(dataPackageModifyConfig.getKeyFields())
                        ? "id" : dataPackageModifyConfig.getKeyFields();
                entryRow.set("keyfields", keyFields);
                entryRow.set("keyfieldshow", LoadPackageHelper
                        .getKeyFieldMap(dataPackageModifyConfig.getFormId(), keyFields).get("displayName"));


                //设置默认替换内容
                Map<String, JSONObject> replaceRegMap = dataPackageModifyConfig.getReplaceRegMap();
                if (replaceRegMap != null && replaceRegMap.size() > 0) {
                    // User and organisation targets with no value yet are filled with the current
                    // user or organisation before the rules are stored and shown.
                    replaceRegMap = defaultValueOfReplaceMap(replaceRegMap);
                    entryRow.set(ENTRY_FIELD_REPLACE_MAP, SerializationUtils.toJsonString(replaceRegMap));
                    //显示到界面的Map，key：display_name；value：new_data_chn
                    Map<String, Object> showMapOfReplaceMap = getShowMapOfReplaceMap(replaceRegMap);
                    entryRow.set(ENTRY_FIELD_SELECTEDDATA, showMapOfReplaceMap);
                }
            } else {
                entryRow.set("action", null);
            }
            //科目特殊处理
            if (dataPackageModifyConfig.getFormId().equals("bd_accountview")) {
                entryRow.set("action", "new");
                getView().setEnable(false, rowIndex, "keyfieldshow", "action");
            }
            entryRow.set("formtype", dataPackageModifyConfig.getFormType());
            entryRow.set("dataencrypt", dataPackageModifyConfig.isDataEncrypt());
            entryRow.set(ENTRY_FIELD_BILLNAME, dataPackageModifyConfig.getFormId());
            int installCount = dataPackageModifyConfig.getInstallCount();
            // A zero install count marks the row loadable and pre-ticks it; a count of 2, for
            // example, produces the "installed 2 times" text and leaves the row unticked for the
            // user to decide.
            if (installCount == 0) {
                entryRow.set(ENTRY_FIELD_CHECK_RESULT, ResManager.loadKDString("该文件可加载。", "LoadPackagePlugin_4", "imsc-cc", new Object[0]));
                selectRows[selectCount++] = rowIndex;
            } else {
                entryRow.set(ENTRY_FIELD_CHECK_RESULT, String.format(ResManager.loadKDString(
                                "该文件已成功安装%s次。如仍需安装，可重新勾选安装。", "LoadPackagePlugin_5", "imsc-cc", new Object[0]),
                        installCount));
            }
            //替换后安装
            entryRow.set(ENTRY_FIELD_SOURCE_OBJECT, SerializationUtils.toJsonString(dataPackageModifyConfig));

            entryRow.set(ENTRY_FIELD_OPEN, dataPackageModifyConfig.isOpen());

            rowIndex++;
        }

        // With configs [upload, new, installed twice], rows 0 and 1 are added and only row 0 is
        // ticked, so the grid receives [0].
        entryGrid.selectRows(Arrays.copyOf(selectRows, selectCount), 0);
        // Answers null; the install path collects replacement data separately through
        // getDataPackageReplaceAsync.
        return null;
    }

    /**
     * 给替换内容未填充的字段设置默认值，目前用于执行人、所属组织
     *
     * @param replaceRegMap
     */
    Map<String, JSONObject> defaultValueOfReplaceMap(Map<String, JSONObject> replaceRegMap) {
        // Fills rules whose new_data is still null. A bos_user target gets the current user's id,
        // name and number, and a bos_org target gets the request's organisation id, name and
        // number. The JSON objects are changed in place and the same map is returned. Rules that
        // already hold new_data are left alone.
        long id = UserServiceHelper.getCurrentUserId();
        DynamicObject user = UserServiceHelper.getCurrentUser("name,number");
        long orgId = RequestContext.get().getOrgId();
        List<String> propertyNameList = new ArrayList<>();
        propertyNameList.add("name");
        propertyNameList.add("number");
        // The user and organisation details are loaded once, before the loop, whether or not any
        // rule needs them.
        Map<String, Object> orgProperty = OrgUnitServiceHelper.getOrgProperty(orgId, propertyNameList);

        for (Map.Entry<String, JSONObject> entry : replaceRegMap.entrySet()) {
            //当前版本默认值特性支持执行人和所属组织
            if (entry.getValue().get("new_data") == null&&entry.getValue().get("target_formId").equals(ENTITY_BOS_USER)) {
                String name = user.get("name").toString();
                String number = user.get("number").toString();
                JSONObject valueMap = entry.getValue();
                setNewData(valueMap, "new_data", id);
                setNewData(valueMap, "new_data_chn", name);
                setNewData(valueMap, "new_data_number", number);
            }
            if (entry.getValue().get("new_data") == null&&entry.getValue().get("target_formId").equals(ENTITY_BOS_ORG)) {
                String name = orgProperty.get("name").toString();
                String number = orgProperty.get("number").toString();
                JSONObject valueMap = entry.getValue();
                setNewData(valueMap, "new_data", orgId);
                setNewData(valueMap, "new_data_chn", name);
                setNewData(valueMap, "new_data_number", number);
            }
        }
        return replaceRegMap;
    }

    /**
     * 获得页面展示的replaceRegMap
     *
     * @return
     */
    Map<String, Object> getShowMapOfReplaceMap(Map<String, JSONObject> replaceRegMap) {
        // Builds the display map: the key is the rule's display_name when present, otherwise the
        // rule's own key, and the value is its new_data_chn. Rules without new_data_chn are left
        // out, and equal display names keep only the last one seen. For example {"org":
        // {"display_name": "Org", "new_data_chn": "HQ"}} gives {"Org": "HQ"}.
        Map<String, Object> mapDataNewData = new HashMap<>();
        String keyNewDataChn = "new_data_chn";//用于显示的字段
        String keyDisplayName = "display_name";//显示的名称字段
        for (Map.Entry<String, JSONObject> entry : replaceRegMap.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue().containsKey(keyDisplayName)) {
                key = entry.getValue().get(keyDisplayName).toString();
            }
            //KEY:名称字段，VALUE:描述字段
            if (entry.getValue().containsKey(keyNewDataChn)) {
                mapDataNewData.put(key, entry.getValue().get(keyNewDataChn));
            }
        }
        return mapDataNewData;
    }
    /**
     * 给newdata设置数据
     *
     * @param valueMap
     * @param key
     * @param newData
     */
    void setNewData(JSONObject valueMap, String key, Object newData) {
        // A null target is ignored; otherwise any earlier value under the key is replaced by the
        // new one.
        if (valueMap == null) {
            return;
        }
        if (valueMap.containsKey(key)) {
            valueMap.remove(key);
        }
        valueMap.put(key, newData);
    }

    //获取勾选行的替换数据，替换内容从分录中保存的对象读取
    @Override
    public Map<String, DataPackageModifyResult> getDataPackageReplaceAsync() {
        // For each ticked row, deserialises the stored config and keeps the replacement rules that
        // name a record which still exists. Each kept rule carries its pkId, target entity name
        // and field list. The result is keyed by source name, and isReplace is false only when the
        // config is missing or has no rules.
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        DynamicObjectCollection entryDataList = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        //获取分录数据
        Map<String, DataPackageModifyResult> dataMap = new HashMap<>();
        int index = 0;
        for (DynamicObject entryRowData : entryDataList) {
            // The counter walks the collection in the same order as the grid, so it equals each
            // row's grid index.
            if (!ArrayUtils.contains(rows, index++)) {
                continue;
            }
            String key = entryRowData.get("sourcename").toString(), content = (String) entryRowData.get(ENTRY_FIELD_SOURCE_OBJECT);
            DataPackageModifyConfig dataPackageModifyConfig = SerializationUtils.fromJsonString(content,
                    DataPackageModifyConfig.class);
            boolean isReplace = true;
            Map<String, Object> mapResult = new HashMap<>();
            if (dataPackageModifyConfig != null && dataPackageModifyConfig.getReplaceRegMap() != null && !dataPackageModifyConfig.getReplaceRegMap().isEmpty()) {
                Set<Map.Entry<String, JSONObject>> entrySet = dataPackageModifyConfig.getReplaceRegMap().entrySet();
                for (Map.Entry<String, JSONObject> entry : entrySet) {
                    String column = entry.getKey();
                    Map<String, Object> modifyObj = new HashMap<>();
                    JSONObject entryValue = entry.getValue();
                    String pkId = entryValue.getString("new_data");
                    // Rules without a chosen value are skipped, so a row whose rules are all empty
                    // still reports isReplace true but with an empty map.
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(pkId)) {
                        continue;
                    }
                    modifyObj.put("fields", entryValue.getJSONArray("fields"));
                    //单实体UI替换，需确保数据存在。
                    DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(pkId, entryValue.getString("target_formId"));
                    if (valueObj != null) {
                        modifyObj.put("pkId", pkId);
                        modifyObj.put("entityName", entryValue.getString("target_formId"));
                        mapResult.put(column, modifyObj);
                    }
                }
            } else {
                isReplace = false;
            }
            DataPackageModifyResult dataPackageModifyResult = new DataPackageModifyResult(true, isReplace);
            dataPackageModifyResult.setReplaceRegMap(mapResult);
            dataMap.put(key, dataPackageModifyResult);
        }
        return dataMap;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Caches the clicked row for the selectbasedata and previewfile operations, which act on
        // it.
        int row = evt.getRow();
        this.setCurRowIndex(row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Handles four operations. selectbasedata and previewfile act on the cached row, btnscore
        // opens the scoring form, and btninstall runs the checks that can cancel an install from a
        // non-local source.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("selectbasedata".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_SELECTBASEDATA);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_SELECTBASEDATA));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // A negative index means no row has been clicked on this page yet.
            int index = this.getCurRowIndex();
            if (index < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中行",
                        "LoadPackagePlugin_6", "imsc-cc", new Object[0]));
                return;
            }
            String content = this.getModel().getValue(ENTRY_FIELD_REPLACE_MAP, index).toString();
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(content)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无需替换关键值。",
                        "LoadPackagePlugin_7", "imsc-cc", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            // The row's replacement rules are passed as JSON; the chosen values return through
            // closedCallBack under CALLBACK_KEY_SELECTBASEDATA.
            params.put("form_key_replace_map", content);
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if ("previewfile".equals(operateKey)) {
            //excel预览
            int index = this.getCurRowIndex();
            if (index < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中行",
                        "LoadPackagePlugin_6", "imsc-cc", new Object[0]));
                return;
            }
            String sourceName = this.getModel().getValue(ENTRY_FIELD_SOURCE_NAME, index).toString();
            // Only names ending in .xlsx or .zip pass to the preview form.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(sourceName)
                    || !(sourceName.endsWith(".xlsx") || sourceName.endsWith(".zip"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。",
                        "LoadPackagePlugin_8", "imsc-cc", new Object[0]));
                return;

            }
            //判断是否加密
            Boolean isDataEncrypt = (Boolean) this.getModel().getValue("dataencrypt", index);
            // Rows flagged as encrypted are not previewed.
            if (isDataEncrypt) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法预览。",
                        "LoadPackagePlugin_9", "imsc-cc", new Object[0]));
                return;
            }
            DataPackageInputModel model = this.getDataPackageInputModel();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_excelpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The preview form receives the package model as JSON under "c_c_i" and the row's file
            // name under "p_f_n".
            formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
            formShowParameter.setCustomParam("p_f_n", sourceName);
            this.getView().showForm(formShowParameter);

        } else if ("btnscore".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_resource_score");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_RESOURCE_SCORE));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>(2);
            // The scoring form gets the package code, and a successful submit is reported in
            // closedCallBack.
            params.put("form_key_billno", this.getModel().getValue("billno"));
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if (BTN_INSTALL.equals(operateKey)) {
            // 获取内容包来源的类型
            String tabSelectType = (String) this.getView().getFormShowParameter().getCustomParam("tabSelectType");
            // Local packages skip every check below; the others need a listed, enabled package
            // whose languages and versions fit this system.
            if (!"localtab".equals(tabSelectType)) {
                Map<String, Object> header = new HashMap<>(2);
                header.put("pkgNum", this.getModel().getValue("billno"));
                header.put("need_pic", "0");
                BizOperationResult detail = GcpManager.getDetail(header);
                // A failed lookup or empty data cancels the operation, so afterDoOperation does
                // not run the install flow.
                if (null == detail || !detail.getSuccess() || null == detail.getData()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("内容包已下架或禁用，此安装不可用。",
                            "LoadPackagePlugin_10", "imsc-cc", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    // The detail data is converted to ContentDetailModel by a JSON round trip.
                    ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(detail.getData()), ContentDetailModel.class);
                    String supportlanguage = contentDetailModel.getSupportlanguage();
                    // 语种校验
                    if (StringUtils.isNotEmpty(supportlanguage)) {
                        String[] langs = supportlanguage.split(",");
                        if (!Arrays.asList(langs).contains(RequestContext.get().getLang().getLocale().toString())) {
                            args.setCancel(true);
                            getView().showErrorNotification(ContentHelper.getLanguageAuthenTips());
                            return;
                        }
                    }
                    // 星环产品 版本校验
                    List<Version> versions = VersionService.getVersionInfos();
                    boolean backwards = contentDetailModel.isBackwards();
                    Optional<Version> constellation = versions.stream().filter(o -> o.getProductNumber().startsWith("constellation_")).findFirst();
                    // Each entry must contain a "V" with text after it, or the split index fails;
                    // "V5.0" yields "5.0". The list is sorted by numeric parts, so its last item is
                    // the greatest version.
                    List<String> starryVersion = contentDetailModel.getStarryVersion().stream().map(o -> o.split("V")[1]).sorted(ContentHelper.versionComparator()).collect(Collectors.toList());
                    if (constellation.isPresent()) {
                        // 去除系统版本号的最后一位，不参与校验
                        String version = removeLastVersion(constellation.get().getVersion());
                        // A trimmed system version equal to a listed version passes at once;
                        // otherwise the backward-compatibility rule below decides.
                        if (!starryVersion.contains(version)) {
                            // 向后兼容 高于最大特定版本（最后一项）时才兼容
                            String maxVersion = starryVersion.isEmpty() ? null : starryVersion.get(starryVersion.size() - 1);
                            // Installing off-list is allowed only when the package is marked
                            // backwards-compatible and the trimmed system version is at or above
                            // the last listed version, compared by numeric parts. An empty list
                            // has no last version and is refused.
                            if (!backwards || maxVersion == null || (ContentHelper.versionComparator().compare(maxVersion, version) > 0)) {
                                args.setCancel(true);
                                this.getView().showErrorNotification(ResManager.loadKDString("内容包不适用于当前系统版本。",
                                        "LoadPackagePlugin_11", "imsc-cc", new Object[0]));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the install operation continues here, and only when beforeDoOperation did not
        // cancel it.
        if (args.getOperateKey().equals(BTN_INSTALL)) {
            try {
                String type = (String) this.getView().getFormShowParameter().getCustomParam("tabSelectType");
                if ("localtab".equals(type)) {
                    // 校验提示 在检验依赖项提示
                    boolean checkResult = checkDependency();
                    // True means no dependency warning was needed, so the load notice shows at
                    // once; false means a dependency confirm is open and its Yes leads to the
                    // notice through confirmCallBack.
                    if (checkResult) {
                        // 弹出是否继续加载
                        showLoadTip();
                    }
                } else {
                    // Non-local installs first check that the loading function may be used; any
                    // exception from this or the dependency check is shown as a tip, which stops
                    // the flow.
                    IprmHelper.checkFuncEnableUse("imsc","cc","startLoading");
                    // 校验提示 在检验依赖项提示
                    boolean checkResult = checkDependency();
                    if (checkResult) {
                        // 弹出是否继续加载
                        showLoadTip();
                    }
                }

            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
            }
            return;
        }
    }

    /**
     * 加载前提示
     */
    private void showLoadTip() {
        // The load notice is a Yes/No confirm whose answer returns to confirmCallBack under
        // CALLBACK_KEY_BTN_INSTALL, where the job is submitted.
        this.getView().showConfirm(ResManager.loadKDString("加载须知", "LoadPackagePlugin_12", "imsc-cc", new Object[0]),
                NewResourcePlugin.getLoadTipHintMsg(), MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_KEY_BTN_INSTALL, this));
    }

    /**
     * Returns true when there is nothing to warn about. With no ticked rows it also returns true,
     * so the empty selection is reported later in confirmCallBack. Otherwise it shows
     * LoadPackageHelper's dependency warning as a confirm and returns false.
     */
    private boolean checkDependency() {
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            return true;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        //判断依赖
        String tip = LoadPackageHelper.getDependencyTip(dynamicObjects, rows);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(tip)) {
            // 依赖项检验 无提示
            return true;
        }
        this.getView().showConfirm(LoadPackageHelper.getCheckDependTitle(), tip, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_KEY_CHECK_DEPENDENCY, this));
        return false;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes dialog results by action id: chosen base data, score submission, the finished
        // install job and the chosen key field.
        String actionId = closedCallBackEvent.getActionId();
        // The chosen values replace the row's display map, its replacement-rule JSON and the rules
        // inside its stored config, so the next install uses the user's choice.
        if (actionId.equals(CALLBACK_KEY_SELECTBASEDATA) && closedCallBackEvent.getReturnData() != null) {
            Map<String, JSONObject> mapData = (Map<String, JSONObject>) closedCallBackEvent.getReturnData();
            int index = this.getCurRowIndex();
            // A negative index means no row was cached, and the returned values are dropped.
            if (index >= 0) {
                //显示到界面的Map，key：display_name；value：new_data_chn
                Map<String, Object> showMapOfReplaceMap = getShowMapOfReplaceMap(mapData);
                this.getModel().setValue("selecteddata", showMapOfReplaceMap, index);
                this.getModel().setValue(ENTRY_FIELD_REPLACE_MAP, SerializationUtils.toJsonString(mapData), index);
                //如果进行了单实体的替换  后面安装时会使用替换后的内容
                DataPackageModifyConfig dataPackageModifyConfig = SerializationUtils
                        .fromJsonString(this.getModel().getValue(ENTRY_FIELD_SOURCE_OBJECT, index).toString(),
                                DataPackageModifyConfig.class);
                dataPackageModifyConfig.setReplaceRegMap(mapData);
                this.getModel().setValue(ENTRY_FIELD_SOURCE_OBJECT, SerializationUtils
                        .toJsonString(dataPackageModifyConfig), index);
            }
        } else if (actionId.equals(CALLBACK_KEY_RESOURCE_SCORE)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                // Only the text "true" counts as success; any other value, or none, shows nothing.
                boolean submitSuccess = Boolean.parseBoolean((String) data.get("submitSuccess"));
                // 提交成功
                if (submitSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                            "LoadPackagePlugin_13", "imsc-cc", new Object[0]));
                }
            }
        } else if (actionId.equals(CALLBACK_KEY_INSTALL_PROGRESS)) {
            // 获取任务结果
            String returnData = (String) closedCallBackEvent.getReturnData();
            // 重置下拉选项
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        // After a job, every row's action and key-field editing is reset by the rule used when the
        // rows were built. Import types 1 and 2 are editable, and account rows are forced to "new"
        // and locked.
        for (int i =0 ;i<entryEntity.size() ;i++){
            DynamicObject entryRow = entryEntity.get(i);
            getView().setEnable(entryRow.getInt("importtype")==1 || entryRow.getInt("importtype")==2,
                    i, "keyfieldshow", "action");
            if("bd_accountview".equals(entryRow.get("billname"))){
                entryRow.set("action","new");
                this.getView().setEnable(false, i, "keyfieldshow", "action");
            }
        }
            // A blank result only resets the rows; otherwise the sub-results, the finish result
            // and the fail result are applied in that order.
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(returnData)) {
                InstallFeedbackResult feedbackResult = JSON.parseObject(returnData, InstallFeedbackResult.class);
                List<InstallSubDataResult> installSubDataResults = feedbackResult.getSubInstallResult();
                if (CollectionUtils.isNotEmpty(installSubDataResults)) {
                    for (InstallSubDataResult subDataResult : installSubDataResults) {
                        dataPackageInstallProgress(subDataResult.getFileName(),
                                subDataResult.getResult(), subDataResult.getSubStatus());
                    }
                }
                InstallFinishResult installFinishResult = feedbackResult.getInstallFinishResult();
                if (null != installFinishResult) {
                    dataPackageInstallFinish(installFinishResult.getMsg(), installFinishResult.getLogPKId(),
                            installFinishResult.getStatus(), installFinishResult.getFileNames());
                }
                InstallFailResult installFailResult = feedbackResult.getInstallFailResult();
                if (null != installFailResult) {
                    dataPackageInstallFail(installFailResult.getCode(), installFailResult.getErrMsg());
                }
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "keyFieldClose")) {
            //通过clickRowIndex，得到交互内容随后置入相应单元格。
            Map<String,Object> returnData = (Map)closedCallBackEvent.getReturnData();
            if (returnData!=null) {
                // The row was cached as text when the dialog opened; a null return, from a closed
                // dialog, leaves the row unchanged.
                String indexStr = getView().getPageCache().get(CLICK_ROW_INDEX_CACHE);
                this.getModel().setValue("keyfields", returnData.get("keyField"), Integer.parseInt(indexStr));
                this.getModel().setValue("keyfieldshow", returnData.get("displayName"), Integer.parseInt(indexStr));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing a row's action clears its key fields. The key-field editor is disabled when the
        // new action is "new" and enabled otherwise. Only the first change in the change set is
        // read, and the row is taken from the grid's focus row.
        String fieldKey = e.getProperty().getName();
        if (kd.bos.dataentity.utils.StringUtils.equals(fieldKey, "action")){
            String importType = (String)e.getChangeSet()[0].getNewValue();
            //key字段置空
           this.getModel().setValue("keyfieldshow","", getFocusRow());
           this.getModel().setValue("keyfields","", getFocusRow());
            this.getView().setEnable(!kd.bos.dataentity.utils.StringUtils.equals(importType, "new"),
                    getFocusRow(), "keyfieldshow");
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // For the progressbarap control, reports a progress of 0 and labels it "0%" on every
        // event.
        ProgressBar progressBar = (ProgressBar) progressEvent.getSource();
        if (progressBar.getKey().equals(CONTROL_PROGRESS)) {
            int progress = 0;
            progressEvent.setProgress(progress);
            Label label = this.getView().getControl(CONTROL_PROGRESS_TIPS);
            label.setText(progress + "%");
        }
    }

    /**
     * 去除version的最后一位版本号
     */
    private String removeLastVersion(String version) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                // 去除最后一位
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }
}
