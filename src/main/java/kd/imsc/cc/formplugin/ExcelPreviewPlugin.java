/*
 * Previews the first sheet of an xlsx file from a data package in a read-only grid of text
 * columns. When new data is created, it builds a package model from custom params and gives the
 * installer proxy a listener. That listener's replace-check callback resolves the file path,
 * unzipping a .zip and picking an .xlsx inside, then calls invokeFilePreview. The preview reads
 * four header rows and then the remaining rows through readExcel, writes them into entry fields
 * textfield0 to textfield149, hides unused columns and shows tips when rows or columns were cut.
 * The page cache carries the file path, column counts and cut flags between these steps, and
 * beforeClosed uses the cached path to delete the directory two levels above the file.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.install.IDataPackagePreviewListener;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;

import org.apache.commons.io.FileUtils;

public class ExcelPreviewPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ExcelPreviewPlugin.class);

    /**
     * 总列数
     */
    private static int SET_COLUMN_NUM = 150;

    /**
     * 表头行数
     */
    private static int HEAD_ROW_NUM = 3;

    /**
     * 表内容上限
     */
    private static int LIMIT_ROW = 100000;

    /**
     * 表内容开始行
     */
    private static int START_FIRST_ROW = 0;

    /**
     * The page-cache flag values are stored JSON-serialized and compared against the matching FLAG
     * constants in dealNotification.
     */
    private static final String  CACHE_COLUMN_TOO_LONG = "column_is_too_long";

    private static final String COLUMN_TOO_LONG_FLAG = "true";

    private static final String CACHE_ROW_IS_TOO_BIG = "row_is_too_big";

    private static final String  ROW_IS_TOO_BIG_FLAG = "true";

    /**
     * Header rows are read once per plugin instance, and invokeFilePreview skips rereading while
     * this list is non-empty.
     */
    private List<List<String>> headExcel;

    /**
     * Body rows after the four header rows; each inner list holds one row's cell strings in the
     * order readExcel collected them.
     */
    private List<List<String>> listExcel;

    /**
     * 明细实体标记
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * 文本标记
     */
    private static final String ENTRY_TEXTFIELD = "textfield";

    /**
     * 查询面板
     */
    private static final String FLEXPANELAP = "flexpanelap";

    /**
     * 实际最大列数
     */
    private static final String KEY_MAX_COLUMN = "maxColumn";

    /**
     * EXCEL数据
     */
    private static final String KEY_LIST_EXCEL = "listExcel";

    /**
     * Holds the JSON-serialized preview path so beforeClosed can find the files to delete.
     */
    private static final String CACHE_KEY_PREVIEW_FILE_PATH = "catch_key_preview_file_path";

    /**
     * 标题最大列数
     */
    private static final String CACHE_KEY_HEADMAXCOLUMN = "catch_key_head_max_column";

    /**
     * 内容最大列数
     */
    private static final String CACHE_KEY_BODYMAXCOLUMN = "catch_key_body_max_column";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both custom params are required: c_c_i holds the package JSON, and p_f_n holds the name
        // looked up in the callback's config map. If either is empty, a warning is logged and
        // nothing is loaded.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object cloudContent = formShowParameter.getCustomParam("c_c_i");
        if (ObjectUtils.isEmpty(cloudContent)) {
            logger.warn("cloudContentStr is null!");
            return;
        }
        String previewFileName = (String) formShowParameter.getCustomParam("p_f_n");
        if (ObjectUtils.isEmpty(previewFileName)) {
            logger.warn("cloudContentStr is null!");
            return;
        }
        DataPackageInputModel model = parseDataPackageModel(cloudContent.toString());
        // 初始化
        DataPackageInstallerProxy proxy = new DataPackageInstallerProxy(model, new IDataPackagePreviewListener() {
            @Override
            public void dataPackageInstallFail(int code, String errMsg) {
                logger.info("dataPackageInstallFail: code : {} msg : {}", code, errMsg);
                getView().showErrorNotification(String.format(ResManager.loadKDString("错误码：%1$d，异常信息：%2$s。", "ExcelPreviewPlugin_0", "imsc-cc", new Object[0]), code, errMsg));
            }

            @Override
            public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
                DataPackageModifyConfig config = beforeDataPackageMap.get(previewFileName);
                if (ObjectUtils.isEmpty(config)) {
                    logger.error("checkDataPackageReplaceCallBack config is null. sourcename : {}", previewFileName);
                    getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
                    return null;
                }
                logger.info("LoadPackagePlugin config : {}", JSONObject.toJSONString(config));
                String previewFilePath = config.getPath();
                File file = new File(previewFilePath);
                if (!file.exists()) {
                    logger.error("LoadPackagePlugin checkDataPackageReplaceCallBack file is not exists. sourcename : {}, previewFilePath : {}", previewFileName, previewFilePath);
                    getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
                    return null;
                }
                // A zip is unzipped and an .xlsx from the returned directory is previewed; if
                // unzipPackage returns null, the zip path itself is passed on.
                if (file.getName().endsWith(".zip")) {
                    try {
                        File subFile = IprmFileUtils.unzipPackage(file);
                        if (subFile != null) {
                            // listFiles looks only at the directory's direct children and returns
                            // them in no fixed order, so with several .xlsx files the one chosen
                            // is not fixed.
                            File[] files = subFile.listFiles(pathname -> pathname.getName().endsWith(".xlsx"));
                            if (files == null || files.length <= 0) {
                                getView().showErrorNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。", "ExcelPreviewPlugin_4", "imsc-cc", new Object[0]));
                                return null;
                            }
                            previewFilePath  = files[0].getPath();
                        }
                    } catch (Exception e) {
                        getView().showErrorNotification(ResManager.loadKDString("文件解析异常。", "ExcelPreviewPlugin_5", "imsc-cc", new Object[0]));
                        return null;
                    }
                }
                invokeFilePreview(previewFilePath);
                // The callback returns null on every path, success included.
                return null;
            }
        });
        // 执行
        proxy.invokeDataPackageInstallCheck(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        try {
            // Any exception during cleanup is caught and logged, so a failed delete does not stop
            // the close.
            String previewFilePath = SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_PREVIEW_FILE_PATH), String.class);
            File file = new File(previewFilePath);
            // For a file at /tmp/a/b/data.xlsx, this deletes /tmp/a and everything under it.
            File parentFile = file.getParentFile().getParentFile();
            FileUtils.deleteDirectory(parentFile);
        } catch (Exception ex) {
            logger.error("预览删除文件失败 ：", ex);
        }
    }

    /**
     * 文件预览
     *
     */
    private void invokeFilePreview(String previewFilePath) {
        // The path is cached before reading so that beforeClosed still finds it if a read below
        // throws.
        getPageCache().put(CACHE_KEY_PREVIEW_FILE_PATH, SerializationUtils.toJsonString(previewFilePath));
        if (CollectionUtils.isEmpty(headExcel)) {
            dealHeadExcel(previewFilePath, START_FIRST_ROW, HEAD_ROW_NUM);
        }
        this.dealExcel(previewFilePath, START_FIRST_ROW, LIMIT_ROW);
        // 表格预览的最大行数为 LIMIT_ROW，表格预览的最大列数为SET_COLUMN_NUM，目前设定的是 LIMIT_ROW=100000，SET_COLUMN_NUM=150
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Clears the entry and adds the four header rows first, so the body rows added below
        // follow them.
        getDataHeadExcel(dynamicObjects);
        int size = listExcel.size();
        // The flag uses the full body size, e.g. 100001 body rows set it while only the first
        // 100000 are added.
        if (size > LIMIT_ROW) {
            getPageCache().put(CACHE_ROW_IS_TOO_BIG, SerializationUtils.toJsonString(ROW_IS_TOO_BIG_FLAG));
        }
        List<String> list;
        int columnSize;
        for (int i = 0; i < LIMIT_ROW && i <= size - 1; i++) {
            list = listExcel.get(i);
            DynamicObject dynamicObject = dynamicObjects.addNew();
            columnSize = list.size();
            // Cell j goes to field textfieldj, so column positions line up between the header and
            // body rows.
            for (int j = 0; j < columnSize && j < SET_COLUMN_NUM; j++) {
                dynamicObject.set(ENTRY_TEXTFIELD + j, list.get(j));
            }
            if (columnSize > SET_COLUMN_NUM) {
                // 前端做表，判断是否表格的最大列数 大于 150列
                getPageCache().put(CACHE_COLUMN_TOO_LONG, SerializationUtils.toJsonString(COLUMN_TOO_LONG_FLAG));
            }
        }
        // 列set不可见
        this.dealUnVisibleColumn();
        this.getView().updateView(ENTRY_ENTITY);
        // The panel is disabled so the previewed grid cannot be edited.
        this.getView().setEnable(Boolean.FALSE, new String[]{FLEXPANELAP});
        this.dealNotification();
    }

    private DataPackageInputModel parseDataPackageModel(String cloudContentStr) {
        // Expects a JSON object holding an objInfoMap object. Each of its values is converted with
        // getString, so a nested object becomes JSON text.
        JSONObject cloudObj = JSONObject.parseObject(cloudContentStr);
        JSONObject objInfoMap = cloudObj.getJSONObject("objInfoMap");
        Set<String> keySet = objInfoMap.keySet();
        Map<String, String> buildMap = new HashMap<>(keySet.size());
        for (String key : keySet) {
            buildMap.put(key, objInfoMap.getString(key));
        }
        return new DataPackageInputModel.Builder()
                .id(cloudObj.getString("id"))
                .name(cloudObj.getString("name"))
                .ver(cloudObj.getString("ver"))
                .type(cloudObj.getString("type"))
                .resourceFileUrl(cloudObj.getString("resourceFileUrl"))
                .objInfoMap(buildMap).build();
    }

    /**
     * 表格预览的最大行数为 LIMIT_ROW，表格预览的最大列数为SET_COLUMN_NUM，目前设定的是 LIMIT_ROW=100000，SET_COLUMN_NUM=150
     */
    private void dealUnVisibleColumn() {
        int headMaxColumn = SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_HEADMAXCOLUMN), Integer.class);
        int bodyMaxColumn = SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_BODYMAXCOLUMN), Integer.class);
        int k;
        // 取最大列数
        int maxColumn = headMaxColumn >= bodyMaxColumn ? headMaxColumn : bodyMaxColumn;
        for (k = maxColumn; k < SET_COLUMN_NUM; k++) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ENTRY_TEXTFIELD + k});
        }
    }

    private void dealNotification() {
        // Either header or body rows may have set the column flag, and both tips can appear
        // together.
        String columnContentCache = getPageCache().get(CACHE_COLUMN_TOO_LONG);
        if (!StringUtils.isEmpty(columnContentCache)) {
            String columnFlag = SerializationUtils.fromJsonString(columnContentCache, String.class);
            if (COLUMN_TOO_LONG_FLAG.equals(columnFlag)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅预览150列数据。", "ExcelPreviewPlugin_2", "imsc-cc", new Object[0]));
            }
        }
        String rowContentCache = getPageCache().get(CACHE_ROW_IS_TOO_BIG);
        if (!StringUtils.isEmpty(rowContentCache)) {
            String rowFlag = SerializationUtils.fromJsonString(rowContentCache, String.class);
            if (ROW_IS_TOO_BIG_FLAG.equals(rowFlag)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅预览100000行数据。", "ExcelPreviewPlugin_3", "imsc-cc", new Object[0]));
            }
        }
    }

    /**
     * 设置表头
     */
    private void getDataHeadExcel(DynamicObjectCollection dynamicObjects) {
        // Clearing first drops any rows left from an earlier fill of this entry.
        dynamicObjects.clear();
        List<String> list;
        // Four rows match what readExcel returns for start 0 and limit HEAD_ROW_NUM, indices 0
        // through 3.
        for (int i = 0; i < 4; i++) {
            list = headExcel.get(i);
            DynamicObject dynamicObject = dynamicObjects.addNew();
            int columnSize = list.size();
            for (int j = 0; j < columnSize && j < SET_COLUMN_NUM; j++) {
                dynamicObject.set(ENTRY_TEXTFIELD + j, list.get(j));
            }
            if (columnSize > SET_COLUMN_NUM) {
                // 前端做表，判断是否表格的最大列数 大于 150列
                getPageCache().put(CACHE_COLUMN_TOO_LONG, SerializationUtils.toJsonString(COLUMN_TOO_LONG_FLAG));
            }
        }
    }

    /**
     * 读取表头
     *
     * @param previewFilePath
     */
    private void dealHeadExcel(String previewFilePath, int start, int limit) {
        Map<String, Object> map = readExcel(previewFilePath, start, limit);
        // Both keys must be present. readExcel returns null for a missing file and an empty map
        // for a read error, and either case ends in the exception.
        if (null != map && map.get(KEY_MAX_COLUMN) != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(map.get("maxColumn")))
                && null != map.get(KEY_LIST_EXCEL)) {
            headExcel = (List<List<String>>) map.get(KEY_LIST_EXCEL);
            getPageCache().put(CACHE_KEY_HEADMAXCOLUMN, SerializationUtils.toJsonString(map.get(KEY_MAX_COLUMN)));
        } else {
            throw new KDException("read head excel fail");
        }
    }

    /**
     * 读取表内容
     *
     * @param previewFilePath
     */
    private void dealExcel(String previewFilePath, int start, int limit) {
        // Passing start + 4 as EasyExcel's header row count skips the four header rows; since
        // start is then not 0, readExcel reads every remaining row.
        Map<String, Object> map = readExcel(previewFilePath, start + 4, 0);
        if (null != map && map.get("maxColumn") != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(map.get("maxColumn")))
                && null != map.get("listExcel")) {
            getPageCache().put(CACHE_KEY_BODYMAXCOLUMN, SerializationUtils.toJsonString(map.get(KEY_MAX_COLUMN)));
            listExcel = (List<List<String>>) map.get(KEY_LIST_EXCEL);
            // A sheet with only header rows has no body and is rejected.
            if (listExcel.size() <= 0) {
                throw new KDException("listExcel row is error");
            }
        } else {
            throw new KDException("read excel fail");
        }
    }

    /**
     * Returns null only when the file is missing, after notifying the user. Any read exception
     * returns an empty map, so callers detect success by the presence of both keys.
     */
    private Map<String, Object> readExcel(String previewFilePath, int start, int limit) {
        if (!new File(previewFilePath).exists()) {
            logger.error("ExcelPreviewPlugin readExcelData previewFilePath : {}", previewFilePath);
            getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        List<Map<Integer, String>> dataList;
        List<List<String>> listTotal;
        List<String> cellList;
        Map<Integer, String> rowData;
        int maxColumn = 0;
        int index;
        int limitIndex;
        try {
            //读取excel数据
            dataList = EasyExcel.read(new File(previewFilePath)).sheet(0).headRowNumber(start)
                    .<Map<Integer, String>>doReadSync();
            //定义取到的列表
            listTotal = new ArrayList<>(10);
            if (CollectionUtils.isNotEmpty(dataList)) {
                limitIndex = dataList.size() - 1;
                // With start 0, reading stops at index limit inclusive, e.g. limit 3 gives rows 0
                // to 3. A sheet shorter than that throws in get, and the catch then returns an
                // empty map.
                if (start == 0) {
                    limitIndex = limit;
                }
                for (index = 0; index <= limitIndex; index++) {
                    rowData = dataList.get(index);
                    cellList = new ArrayList<>(10);
                    // maxColumn counts the entries in each row's map; cells are copied in the
                    // map's iteration order with their indexes dropped.
                    maxColumn = Math.max(rowData.size(), maxColumn);
                    for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                        cellList.add(entry.getValue());
                    }
                    listTotal.add(cellList);
                }
            }
            map.put(KEY_MAX_COLUMN, maxColumn);
            map.put(KEY_LIST_EXCEL, listTotal);
            return map;
        } catch (Exception e) {
            logger.error("读取文件失败 ：", e);
        }
        return map;
    }
}
