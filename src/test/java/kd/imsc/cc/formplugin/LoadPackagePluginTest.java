/*
 * Drives the load-package form cc_loadpackage through BillView the way a user would. setUp saves
 * two organisations and uploads the example package; each test points the stub cloud catalogue at
 * example/loadpackage/catalog, and the settings are cleared afterwards. open builds the page
 * parameters through ResourceListProxy.getLoadParam from two sub-package entries, a tab, and an
 * optional package path. ExcelPreviewPluginTest reuses open and setUp as well. The tests cover:
 * row building; replacing base data; installing after a confirm; the dependency check; key fields;
 * the business-object link; cloud version and language checks; rating; results landing on rows by
 * file name; and cancel.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;

/**
 * The load-package page driven as a user would: the example's local package (a JSON sub-package of account types
 * whose "createorg" may be replaced, and an xlsx of organisations) and the cloud packages of example/loadpackage/catalog.
 */
class LoadPackagePluginTest {

    /**
     * Attachment path where setUp stores the example package; local opens pass it as
     * "resourcefile".
     */
    static final String PACKAGE_PATH = "cc/h6/LP-001.zip";

    private static final String ENTRY = "entryentity";

    @BeforeAll
    static void setUp() throws IOException {
        // The number of each organisation equals its id as text, so the select dialog can find
        // them by "100000" and "200000"; 100000 is the default organisation the page preselects.
        for (long id : new long[]{100000L, 200000L}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", id);
            org.set("number", String.valueOf(id));
            org.set("name", id == 100000L ? "默认组织" : "华南公司");
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
        // A relative path, so the tests must run from the project root.
        try (FileInputStream in = new FileInputStream("example/loadpackage/attachment/LP-001.zip")) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("LP-001.zip", PACKAGE_PATH, in));
        }
    }

    @BeforeEach
    void cloudCatalogue() {
        // Runs before each test, because clearSettings removes the property after each one.
        System.setProperty("stub.cloud.catalog", "example/loadpackage/catalog");
    }

    @AfterEach
    void clearSettings() {
        // The language test sets stub.lang; clearing it returns later tests to the default
        // language.
        System.clearProperty("stub.lang");
        System.clearProperty("stub.cloud.catalog");
    }

    /** Opens the page as the content pages do; a local package under its own number keeps install counts apart. */
    static BillView open(String number, boolean local, boolean encrypted) {
        // Entry order sets row order: the json entry is row 0 and the xlsx row 1; dataencrypt is
        // given as the text "true" or "false", and only for the json entry.
        Map<String, String> json = new HashMap<>();
        json.put("fileName", "accounttype.json");
        json.put("businessObjectType", "科目类型");
        json.put("dataencrypt", String.valueOf(encrypted));
        Map<String, String> xlsx = new HashMap<>();
        xlsx.put("fileName", "org.xlsx");
        xlsx.put("businessObjectType", "组织");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_loadpackage");
        param.setCustomParams(ResourceListProxy.getLoadParam("资产负债科目类型", "1.0.0", number, Arrays.asList(json, xlsx)));
        param.setCustomParam("tabSelectType", local ? "localtab" : "cloudtab");
        // Only the local tab gets a package path; cloud opens pass null and rely on the catalogue
        // property.
        param.setCustomParam("resourcefile", local ? PACKAGE_PATH : null);
        return BillView.open(param);
    }

    private static DynamicObjectCollection rows(BillView view) {
        return view.getModel().getEntryEntity(ENTRY);
    }

    /**
     * The newest child is the last one; checking its form id makes a wrong dialog fail here rather
     * than later.
     */
    private static BillView child(BillView view, String formId) {
        List<BillView> children = view.getChildren();
        BillView child = children.get(children.size() - 1);
        assertEquals(formId, child.getFormId());
        return child;
    }

    @Test
    void opensWithOneTickedRowPerNewSubPackageAndTheDefaultOrg() {
        BillView view = open("LP-T1", true, false);
        DynamicObjectCollection rows = rows(view);
        assertEquals(2, rows.size());
        // A new sub-package starts ticked with action "overridenew" and the key field shown as
        // "编码"; the base data it references defaults to the default organisation.
        assertEquals(Arrays.asList("accounttype.json", "科目类型", "bd_accounttype", "该文件可加载。", "overridenew", "编码", "true"),
                Arrays.asList(rows.get(0).getString("sourcename"), rows.get(0).getString("businessobjecttype"),
                        rows.get(0).getString("billname"), rows.get(0).getString("checkresult"),
                        rows.get(0).getString("action"), rows.get(0).getString("keyfieldshow"), rows.get(0).getString("open")));
        assertEquals(Collections.singletonMap("创建组织", "默认组织"), new HashMap<>((Map<?, ?>) rows.get(0).get("selecteddata")));
        assertEquals("org.xlsx", rows.get(1).getString("sourcename"));
        assertTrue(Arrays.equals(new int[]{0, 1}, view.<EntryGrid>getControl(ENTRY).getSelectRows()));
        // Only the json row offers base-data replacement, and the rating button stays hidden on
        // the local tab.
        assertEquals(Arrays.asList("selectbasedata", "previewfile"), view.getOperationItems(ENTRY, 0));
        assertEquals(Collections.singletonList("previewfile"), view.getOperationItems(ENTRY, 1));
        assertFalse(view.isVisible("btnscore"));
    }

    @Test
    void replacesTheOrgInstallsBothAndShowsTheLogThenCountsTheInstall() {
        BillView view = open("LP-T2", true, false);
        view.rowClick(ENTRY, 0);
        view.invokeOperation("selectbasedata");
        BillView select = child(view, "cc_selectbasedata");
        // The dialog starts from the default organisation's number; an unknown number keeps it
        // open with an error, and a valid one closes it and writes the name into the row.
        assertEquals("100000", select.getModel().getValue("new_data_number", 0));
        select.changeValue("new_data_number", "NO-SUCH", 0);
        select.click("btnok");
        assertEquals(Collections.singletonList("error: 没有编码为“NO-SUCH”的“创建组织”。"), select.getNotifications());
        select.changeValue("new_data_number", "200000", 0);
        select.click("btnok");
        assertTrue(select.isClosed());
        assertEquals("华南公司", ((Map<?, ?>) rows(view).get(0).get("selecteddata")).get("创建组织"));

        // Install asks one confirm, and Yes installs both rows, so each row gets result 1 and a
        // "查看日志" link.
        view.click("btninstall");
        assertEquals(1, view.getConfirms().size());
        assertTrue(view.getConfirms().get(0).startsWith("加载须知"));
        view.answer(MessageBoxResult.Yes);
        for (DynamicObject row : rows(view)) {
            assertEquals(1, row.getInt("installresult"), row.getString("sourcename"));
            assertEquals("查看日志", row.getString("objectroad"));
        }
        DynamicObject type = BusinessDataServiceHelper.loadSingle("bd_accounttype",
                new QFilter[]{new QFilter("number", "=", "LP-AT01")});
        // The account type from the json is saved with the replaced organisation, and the xlsx
        // creates organisation LP-BJ.
        assertEquals("200000", type.getString("createorg.number"));
        assertEquals("北京分公司", BusinessDataServiceHelper.loadSingle("bos_org",
                new QFilter[]{new QFilter("number", "=", "LP-BJ")}).getString("name"));

        view.hyperLinkClick(ENTRY, "objectroad", 0);
        BillView log = child(view, "cc_installlogshow");
        assertTrue(((String) log.getModel().getValue("textareafield")).contains("“accounttype.json”引入成功。总数：2，成功：2。"));

        // Reopening the same number reports the earlier install in checkresult; this is why each
        // test opens its own number.
        BillView again = open("LP-T2", true, false);
        assertEquals("该文件已成功安装1次。如仍需安装，可重新勾选安装。", rows(again).get(0).getString("checkresult"));
    }

    @Test
    void untickedDependencyAsksFirstAndNothingTickedIsRefused() {
        BillView view = open("LP-T3", true, false);
        // With only row 0 ticked, its reference to the unticked organisation row raises a
        // dependency confirm, and answering No ends the install without a further confirm.
        view.selectRows(ENTRY, 0);
        view.click("btninstall");
        assertEquals("依赖项检查 | “科目类型”引用了未勾选的“组织”。\r\n是否继续加载？", view.getConfirms().get(0));
        view.answer(MessageBoxResult.No);
        assertTrue(view.getConfirms().isEmpty());

        // Called with no rows, this clears the selection, so install must fail with the
        // select-data error and open no child form.
        view.selectRows(ENTRY);
        view.click("btninstall");
        view.answer(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("error: 请选择要加载的数据。"), view.getNotifications());
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    void keyFieldsArePickedPerRowAndClearedWhenTheActionChanges() {
        BillView view = open("LP-T4", true, false);
        view.rowClick(ENTRY, 0);
        view.click("keyfieldshow");
        BillView pick = child(view, "cc_select_keyfields");
        // Key fields are kept as a comma-led list, so ",number,name" shows as "编码,名称".
        assertEquals(",number", pick.getModel().getValue("keyfields"));
        pick.changeValue("keyfields", ",number,name");
        pick.click("btnok");
        assertEquals(",number,name", rows(view).get(0).getString("keyfields"));
        assertEquals("编码,名称", rows(view).get(0).getString("keyfieldshow"));

        // Switching the action to "new" clears the shown key fields and disables that cell on row
        // 0.
        view.changeValue("action", "new", 0);
        assertEquals("", rows(view).get(0).getString("keyfieldshow"));
        assertFalse(view.isEnabled("keyfieldshow@0"));
    }

    @Test
    void theRowsBusinessObjectOpensAsAList() {
        BillView view = open("LP-T5", true, false);
        view.hyperLinkClick(ENTRY, "businessobjecttype", 0);
        BillView list = view.getChildren().get(0);
        // The link opens a list whose bill form is the row's business object.
        assertEquals("bd_accounttype", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
    }

    @Test
    void cloudPackageForAnotherVersionIsNotInstalled() {
        // Cloud package LP-002 gives one row, and install is refused before any confirm.
        BillView view = open("LP-002", false, false);
        assertEquals(1, rows(view).size());
        view.click("btninstall");
        assertEquals(Collections.singletonList("error: 内容包不适用于当前系统版本。"), view.getNotifications());
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void cloudPackageForAnotherLanguageIsNotInstalled() {
        BillView view = open("LP-003", false, false);
        view.click("btninstall");
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(Collections.singletonList("error: 当前内容包不支持“简体中文”"), view.getNotifications());
        // The same view proceeds to the confirm once the language changes, so the language is
        // checked on each click, not only on open.
        System.setProperty("stub.lang", "en_US");
        view.click("btninstall");
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    void ratingIsSentToTheCloud() {
        BillView view = open("LP-003", false, false);
        view.click("btnscore");
        BillView score = child(view, "cc_resource_score");
        score.changeValue("score", 9);
        score.click("btnok");
        // A score of 9 is refused inside the dialog, and 4 closes it with a success message on the
        // parent.
        assertEquals(Collections.singletonList("error: score must be between 0 and 5"), score.getNotifications());
        score.changeValue("score", 4);
        score.click("btnok");
        assertTrue(score.isClosed());
        assertEquals(Collections.singletonList("success: 提交成功。"), view.getNotifications());
    }

    @Test
    void eachSubPackageResultLandsOnTheRowOfTheSameName() throws IOException {
        // Builds a package in memory; the LinkedHashMap keeps items-bad.json first, so rows and
        // install codes follow this order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("items-bad.json", "{}".getBytes(StandardCharsets.UTF_8));
        files.put("items.json", "{\"entityType\":\"test_pkg_item\",\"78001\":{\"data\":{\"number\":\"LP-IT1\"}}}"
                .getBytes(StandardCharsets.UTF_8));
        JSONArray subs = new JSONArray();
        JSONObject configure = new JSONObject();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // subs.size() is read before add, so the install codes come out as "00" and then
                // "01".
                subs.add(JSONObject.parseObject("{'install_way':1,'filename':'" + file.getKey() + "','install_code':'0"
                        + subs.size() + "','install_info':{'formId':'test_pkg_item','keyfields':',number','compare_key':1}}"));
                // The configure file maps each file name to the MD5 hex of its bytes and lists the
                // sub-packages under "subdatapacket".
                configure.put(file.getKey(), DigestUtils.md5Hex(file.getValue()));
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
            configure.put("subdatapacket", subs);
            out.putNextEntry(new ZipEntry("datapackage_configure.json"));
            out.write(configure.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("LP-T7.zip", "cc/h6/LP-T7.zip",
                new ByteArrayInputStream(zip.toByteArray())));
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_loadpackage");
        // An empty entry list makes the rows come only from the uploaded package's configure file.
        param.setCustomParams(ResourceListProxy.getLoadParam("物料", "1.0.0", "LP-T7", Collections.emptyList()));
        param.setCustomParam("tabSelectType", "localtab");
        param.setCustomParam("resourcefile", "cc/h6/LP-T7.zip");
        BillView view = BillView.open(param);
        view.click("btninstall");
        view.answer(MessageBoxResult.Yes);

        DynamicObjectCollection rows = rows(view);
        assertEquals(Arrays.asList("items-bad.json", "items.json"),
                Arrays.asList(rows.get(0).getString("sourcename"), rows.get(1).getString("sourcename")));
        // The "{}" file fails with result 2, while items.json installs with result 1 on its own
        // row, which shows that results are matched by file name.
        assertEquals(2, rows.get(0).getInt("installresult"));
        assertEquals(1, rows.get(1).getInt("installresult"));
        assertEquals("test_pkg_item", rows.get(1).getString("installformid"));
        assertEquals("查看日志", rows.get(1).getString("objectroad"));
    }

    @Test
    void cancelCloses() {
        BillView view = open("LP-T6", true, false);
        // Cancel closes the page without any install or confirm.
        view.click("btncancel");
        assertTrue(view.isClosed());
    }
}
