/*
 * Saves the records of example/mycontent/cc_mycontent.json once for the class, then opens
 * cc_mycontent with a billno and a tabSelectType and acts on it as a user would. Local packages
 * (localtab) come from the saved records, with their zips in the stub file service folder.
 * Favourites (collecttab) come from the cloud catalogue under example/mycontent/catalog, which the
 * tests that need it set and then clear in finally. Records saved in @BeforeAll are shared by all
 * tests; the two tests that add records use billnos of their own (MC-TEST-04, MC-TEST-05). The
 * test that switches stub.fileservice.dir restores it in finally, so later tests see the class
 * setting.
 */
package kd.imsc.cc.formplugin.mycontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.management.UnixOperatingSystemMXBean;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens the my-content page on the sample data of example/mycontent (local records whose package zip is in the
 * attachment service there, and a favourite in its own cloud catalogue) and acts as a user would.
 */
class MyContentPluginTest {

    /**
     * Runs once for the class, so every test reads the same saved records.
     */
    @BeforeAll
    static void sampleData() throws IOException {
        System.setProperty("stub.fileservice.dir", "example/mycontent");
        // OrderedField keeps the keys in file order, so entities are saved, and fields set, in the
        // order the file lists them.
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/mycontent/cc_mycontent.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Each top-level key names an entity, and its array holds that entity's records; each
        // record is saved on its own.
        data.forEach((entity, records) -> ((JSONArray) records).forEach(record -> SaveServiceHelper.save(
                new DynamicObject[]{fill(BusinessDataServiceHelper.newDynamicObject(entity), (JSONObject) record)})));
    }

    @AfterAll
    static void clearSettings() {
        System.clearProperty("stub.fileservice.dir");
    }

    /**
     * Copies a JSON record into obj: an array becomes new entry rows of that name, each filled
     * recursively, and any other value is set as it is.
     */
    private static DynamicObject fill(DynamicObject obj, JSONObject record) {
        record.forEach((key, value) -> {
            if (value instanceof JSONArray) {
                ((JSONArray) value).forEach(row -> fill(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) row));
            } else {
                obj.set(key, value);
            }
        });
        return obj;
    }

    /**
     * tabSelectType picks local content (localtab) or a favourite (collecttab).
     */
    private static BillView open(String billno, String tab) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_mycontent");
        param.setCustomParam("billno", billno);
        param.setCustomParam("tabSelectType", tab);
        return BillView.open(param);
    }

    private static String label(BillView view, String key) {
        return view.getControl(key).describe();
    }

    @Test
    void localPackageShowsItsLabelsPicturesAndFiles() {
        BillView view = open("MC-DEMO-01", "localtab");
        assertEquals("科目类型示例包", label(view, "labelaptitle"));
        assertEquals("1.0.2", label(view, "versions"));
        assertEquals("制造业", label(view, "industry_1"));
        assertEquals("财务,供应链", label(view, "domain_1"));
        assertEquals("基础资料", label(view, "theme"));
        assertEquals("系统初始化", label(view, "scene1"));
        assertEquals("数据迁移", label(view, "scene2"));
        // The record has two scenes, so the third scene label is hidden.
        assertFalse(view.isVisible("scene3"));
        assertEquals("张三", label(view, "writer"));
        assertEquals("财务产品部", label(view, "createorg"));
        assertEquals("2024-05-06", label(view, "data"));
        assertEquals("V5.0.1及以上版本", label(view, "appvisionstr"));
        assertEquals("<p>一键加载科目类型</p>", label(view, "contenthighlights"));
        assertEquals("预置常用科目类型，开箱即用。", view.getModel().getValue("brief"));
        assertEquals("http://localhost:8080/ierp/mycontent/MC-DEMO-01-1.png", label(view, "picture"));
        // Local content has no rating or favourites, but it can still be installed.
        assertFalse(view.isVisible("bar_score") || view.isVisible("collect"), "no rating or favourites for local content");
        assertTrue(view.isVisible("bar_install"));

        assertEquals(2, view.getModel().getEntryEntity("resource_entry").size());
        assertEquals("实施指南", view.getModel().getValue("businessobjecttype", 1));
        // Row 0 offers no operation links, while row 1, the guide, offers download.
        assertEquals(Collections.emptyList(), view.getOperationItems("resource_entry", 0));
        assertEquals(Collections.singletonList("download"), view.getOperationItems("resource_entry", 1));

        view.click("picture");
        // Clicking the picture opens a viewer over both stored pictures, starting at the first.
        assertEquals("picture view [mycontent/MC-DEMO-01-1.png, mycontent/MC-DEMO-01-2.png] at 0", view.getEvents().get(0));
    }

    @Test
    void downloadOfARowGivesThatFileOutOfTheStoredZip() throws IOException {
        BillView view = open("MC-DEMO-01", "localtab");
        view.rowClick("resource_entry", 1);
        view.click("bar_download");
        assertEquals(Collections.emptyList(), view.getNotifications());
        String url = view.getEvents().get(0).substring("download ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertEquals("示例内容包实施指南：先加载科目类型，再核对编码。\n", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // The cast needs a Unix JVM with com.sun.management; on other systems it fails.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Taken after one download has already run, so three more must not raise the count,
        // meaning each download closes the zip it opened.
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 3; i++) {
            view.click("bar_download");
        }
        assertTrue(os.getOpenFileDescriptorCount() <= open, "the stored zip is closed after each download");
    }

    @Test
    void encryptedRowIsRefused() {
        BillView view = open("MC-DEMO-01", "localtab");
        view.rowClick("resource_entry", 0);
        view.click("bar_download");
        assertEquals(Collections.singletonList("tip: 内容包数据加密，无法下载。"), view.getNotifications());
        assertEquals(Collections.emptyList(), view.getEvents());
    }

    @Test
    void installOnThePlatformVersionOpensTheLoadPageOnTheStoredFile() {
        BillView view = open("MC-DEMO-01", "localtab");
        view.click("bar_install");
        assertEquals(Collections.emptyList(), view.getNotifications());
        BillView load = view.getChildren().get(0);
        assertEquals("cc_loadpackage", load.getFormId());
        FormShowParameter param = load.getFormShowParameter();
        assertEquals("MC-DEMO-01", param.getCustomParam("form_key_billno"));
        assertEquals("MC-DEMO-01.zip", param.getCustomParam("resourcefile"));
        assertEquals("localtab", param.getCustomParam("tabSelectType"));
        Map<String, String> entryInfo = new HashMap<>();
        entryInfo.put("bd_accounttype.json", "科目类型");
        entryInfo.put("guide.txt", "实施指南");
        entryInfo.put("dataencrypt", "true");
        // entryinfo maps each source name to its business object type, plus the dataencrypt flag.
        assertEquals(entryInfo, param.getCustomParam("form_key_entryinfo"));

        assertEquals("bd_accounttype.json", load.getModel().getValue("sourcename", 0));
        // Only the json row is offered for install.
        assertEquals(1, load.getModel().getEntryEntity("entryentity").size(), "the upload row is not installed");
        load.click("btninstall");
        // After confirming, the json data is loaded into bd_accounttype, where MC-AT01 can then be
        // read back.
        load.answer(MessageBoxResult.Yes);
        DynamicObject installed = BusinessDataServiceHelper.loadSingle("bd_accounttype",
                new QFilter[]{new QFilter("number", "=", "MC-AT01")});
        assertEquals("示例科目类型", installed.getString("name"));
    }

    @Test
    void olderVersionWithoutBackwardsIsRefused() {
        BillView view = open("MC-DEMO-02", "localtab");
        // MC-DEMO-02's version list does not reach the platform version and is not marked
        // backwards, so install stops with an error and opens no page.
        view.click("bar_install");
        assertEquals(Collections.singletonList("error: 产品版本不匹配，请等待升级或联系运营人员。"), view.getNotifications());
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    void olderVersionWithBackwardsIsAccepted() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
        record.set("billno", "MC-TEST-04");
        // appvision is JSON holding a version list and an isbackwards flag; with the flag true,
        // the label adds "及以上版本" after the joined list and the older list is accepted for install.
        record.set("appvision", "{\"appvisions\":[\"V4.0.1\",\"V5.0.0\"],\"isbackwards\":true}");
        record.getDynamicObjectCollection("resource_entry").addNew().set("sourcename", "bd_accounttype.json");
        SaveServiceHelper.save(new DynamicObject[]{record});
        BillView view = open("MC-TEST-04", "localtab");
        assertEquals("V4.0.1,V5.0.0及以上版本", label(view, "appvisionstr"));
        view.click("bar_install");
        assertEquals(Collections.emptyList(), view.getNotifications());
        assertEquals("cc_loadpackage", view.getChildren().get(0).getFormId());
    }

    @Test
    void brokenAppVisionIsRefused() {
        BillView view = open("MC-DEMO-03", "localtab");
        // MC-DEMO-03's appvision cannot be used, so install ends with the version-error message.
        view.click("bar_install");
        assertEquals(Collections.singletonList("error: 本地内容包版本异常，请重新上传或联系运营人员处理。"), view.getNotifications());
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    void xlsxRowOfALocalPackageIsPreviewedFromTheStoredFile() {
        // Switches the file service to the load-package samples that hold LP-001.zip; finally
        // restores the class folder.
        System.setProperty("stub.fileservice.dir", "example/loadpackage");
        try {
            DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            file.set("id", 8601L);
            file.set("url", "LP-001.zip");
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cc_mycontent");
            record.set("billno", "MC-TEST-05");
            // The record's resourcefile refers by id to attachment 8601, whose url names the zip
            // that the preview reads.
            record.getDynamicObjectCollection("resourcefile").addNew().set("fbasedataid_id", 8601L);
            record.getDynamicObjectCollection("resource_entry").addNew().set("sourcename", "org.xlsx");
            SaveServiceHelper.save(new DynamicObject[]{file, record});
            BillView view = open("MC-TEST-05", "localtab");
            view.rowClick("resource_entry", 0);
            view.invokeOperation("previewfile");
            BillView preview = view.getChildren().get(0);
            assertEquals("cc_excelpreview", preview.getFormId());
            // Row 5 of the preview grid holds a cell read from the xlsx inside the stored zip.
            assertEquals("上海分公司", preview.getModel().getEntryEntity("entryentity").get(5).getString("textfield1"));
        } finally {
            System.setProperty("stub.fileservice.dir", "example/mycontent");
        }
    }

    @Test
    void favouriteInAnotherLanguageIsRefusedWithTheLanguageTip() {
        // The favourite comes from this catalogue rather than from the local records.
        System.setProperty("stub.cloud.catalog", "example/mycontent/catalog");
        try {
            BillView view = open("MC-FAV-01", "collecttab");
            assertEquals("Chart of accounts (English)", label(view, "labelaptitle"));
            assertEquals("科目类型（英文）", view.getModel().getValue("description", 0));
            // The rating label shows the grade held in the catalogue.
            assertEquals("4.5", label(view, "rateap"));
            view.click("uncollectpic");
            assertEquals("collect", view.getModel().getValue("collectstatus"));

            view.click("bar_install");
            // Notification 0 is the favourite success, so the language error sits at index 1; it
            // names the current language and the one the package needs.
            assertEquals("error: 当前内容包不支持“简体中文”，请将系统语言切换为“English”再加载。", view.getNotifications().get(1));
            assertTrue(view.getChildren().isEmpty());

            view.click("collectpic");
            view.answer(MessageBoxResult.Yes);
            // Notifications 0 and 2 are the favourite add and removal, on either side of the
            // install error at index 1.
            assertEquals(Arrays.asList("success: 收藏成功。", "success: 取消收藏成功。"),
                    Arrays.asList(view.getNotifications().get(0), view.getNotifications().get(2)));
            assertEquals("uncollect", view.getModel().getValue("collectstatus"));
        } finally {
            System.clearProperty("stub.cloud.catalog");
        }
    }

    @Test
    void favouriteIsRatedInTheCloud() {
        System.setProperty("stub.cloud.catalog", "example/mycontent/catalog");
        try {
            BillView view = open("MC-FAV-01", "collecttab");
            // 4 and 5 average to the catalogue's own grade 4.5, which the test above reads
            for (int given : new int[]{4, 5}) {
                view.click("bar_score");
                // Each click adds another child, so the last one is the rating page just opened.
                BillView score = view.getChildren().get(view.getChildren().size() - 1);
                assertEquals("MC-FAV-01", score.getFormShowParameter().getCustomParam("form_key_billno"));
                score.changeValue("score", given);
                score.click("btnok");
            }
            // Each submitted score gets its own success notice on the detail page.
            assertEquals(Arrays.asList("success: 提交成功。", "success: 提交成功。"), view.getNotifications());
        } finally {
            System.clearProperty("stub.cloud.catalog");
        }
    }
}
