/*
 * Drives the cloud detail form cc_resourcenew through BillView against a per-test copy of the
 * sample catalogue. It checks what the page shows, that opening it adds one to the cloud's browse
 * counter, and how favourites, downloads, Excel preview, rating and install behave. Each test
 * starts from a fresh copy made by ResourceListTest.useSampleCatalogue. Every stub system property
 * is cleared afterwards by resetSettings, so a user id, refused permission, language or platform
 * version set inside one test does not reach the next.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.model.ContentDetailModel;

/**
 * The cloud detail page cc_resourcenew over the sample packages: CC-001 (installable, a downloadable guide.txt),
 * CC-002 (only for V4.0.3), CC-003 (an xlsx row and an encrypted manual.txt).
 */
class NewResourcePluginTest {

    /**
     * JUnit gives each test method a new temporary folder, so a test may rewrite a package file
     * here (as the version test does) without touching example/catalog.
     */
    @TempDir
    Path catalog;

    @BeforeEach
    void setUp() throws IOException {
        // Copies the CC-* files and points stub.cloud.catalog at the copy; this has to happen
        // before any page opens, because opening reads the package from the cloud.
        ResourceListTest.useSampleCatalogue(catalog);
    }

    @AfterEach
    void tearDown() {
        // Clears all the stub properties, including the ones individual tests set part-way
        // through.
        ResourceListTest.resetSettings();
    }

    /**
     * Every detail page in these tests is opened from this parameter, keyed only by the package
     * number under "billno".
     */
    private static FormShowParameter param(String number) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("cc_resourcenew");
        param.setCustomParam("billno", number);
        return param;
    }

    private static BillView detail(String number) {
        return BillView.open(param(number));
    }

    /**
     * Reads browseTimes straight from the detail data GcpManager returns for pkgNum, without
     * opening a page; the test compares one read before and one after a page is opened.
     */
    private static int browseTimes(String number) {
        return ((JSONObject) GcpManager.getDetail(Collections.singletonMap("pkgNum", number)).getData())
                .getIntValue("browseTimes");
    }

    @Test
    void showsThePackageFromTheCloudAndCountsABrowse() {
        // Read before the page opens, so the difference counts only the browse that opening adds.
        int before = browseTimes("CC-001");
        String shown = detail("CC-001").show();
        // Each fragment is one rendered label or one grid row: the json row 0 has no operation
        // links, while the upload row 1 offers download, which the download test relies on.
        for (String line : new String[]{"labelaptitle: 采购业务项目包", "versions: 1.0.0", "industry_1: 制造业",
                "domain_1: 财务,采购", "theme: 数据模板", "scene2: 采购付款", "writer: 张工", "data: 2024-03-01",
                "appvisionstr: V5.0.1及以上版本", "picture: http://", "[0] sourcename=items.json, businessobjecttype=业务项目, "
                + "billName=bd_businessitem, description=差旅费、办公费两个业务项目, packtype=json | links []",
                "[1] sourcename=guide.txt, businessobjecttype=使用说明, billName=bd_businessitem, description=使用说明文档, "
                + "packtype=upload | links [download]"}) {
            // The message includes the whole rendering so a missing fragment can be located in it.
            assertTrue(shown.contains(line), line + " in\n" + shown);
        }
        assertEquals(before + 1, browseTimes("CC-001"));
    }

    @Test
    void aPackageTheCloudNoLongerHasClosesThePageWithTheMessage() {
        // A blank parent page is needed so that the detail page opens as its child and the close
        // callback lands in the parent's event log.
        BillView desk = BillView.open(new FormShowParameter());
        FormShowParameter param = param("NO-SUCH");
        param.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin(), "detail"));
        desk.showForm(param);
        // NO-SUCH is not in the catalogue, so the child closes at once and the callback carries
        // the message as its return data.
        assertTrue(desk.getChildren().get(0).isClosed());
        assertEquals("[closed callback detail <- 内容包已下架，请刷新列表。]", desk.getEvents().toString());
    }

    @Test
    void previewShowsTheGivenModelWithRatingFavouritesAndFileLinksOff() {
        // In preview the page shows the model passed as contentDetailModel JSON instead of reading
        // the cloud, so PV-1 need not exist in the catalogue.
        ContentDetailModel model = new ContentDetailModel();
        model.setPkgNumber("PV-1");
        model.setPkgName("待发布的包");
        model.setGrade("0");
        model.setpInfoContent("{\"files\":[{\"fileName\":\"a.xlsx\",\"packtype\":\"excel\"}]}");
        FormShowParameter param = param("PV-1");
        param.setCustomParam("isPreView", "true");
        param.setCustomParam("contentDetailModel", JSON.toJSONString(model));
        BillView view = BillView.open(param);
        assertFalse(view.isClosed());
        assertTrue(view.show().contains("labelaptitle: 待发布的包"));
        // In preview the excel row gets no operation links, and rating and both favourite buttons
        // are disabled.
        assertEquals("[]", view.getOperationItems("entryentity", 0).toString());
        assertFalse(view.isEnabled("bar_score") || view.isEnabled("collect") || view.isEnabled("collectcanel"));
    }

    @Test
    void favouriteIconsAddAndAfterConfirmingRemove() {
        // The stub user id that the favourite operations act for.
        System.setProperty("stub.user.id", "7002");
        BillView view = detail("CC-003");
        view.click("uncollectpic");
        // uncollectpic adds the favourite at once; collectpic only asks for confirmation, so the
        // status stays "collect" until the Yes answer.
        assertEquals("collect", view.getModel().getValue("collectstatus"));
        view.click("collectpic");
        assertEquals("collect", view.getModel().getValue("collectstatus"));
        view.answer(MessageBoxResult.Yes);
        assertEquals("uncollect", view.getModel().getValue("collectstatus"));
        assertEquals("[success: 收藏成功。, success: 取消收藏成功。]", view.getNotifications().toString());
    }

    @Test
    void downloadHandsOverTheFileOfTheClickedRow() throws IOException {
        BillView view = detail("CC-001");
        // Row 1 is guide.txt, the upload row; the download operation acts on the selected row.
        view.rowClick("entryentity", 1);
        view.invokeOperation("download");
        // The event reads "download <url>", and the url is the key of the file in the temp file
        // cache.
        String url = view.getEvents().get(0).substring("download ".length());
        try (InputStream got = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipFile zip = new ZipFile(catalog.resolve("CC-001.zip").toFile())) {
            // The bytes handed over must equal the guide.txt entry of the package zip in this
            // test's catalogue copy.
            assertArrayEquals(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("guide.txt"))), IOUtils.toByteArray(got));
        }
    }

    @Test
    void downloadRefusesNoRowEncryptedRowsAndUsersWithoutThePermission() {
        BillView view = detail("CC-003");
        // Three attempts in turn: first with no row selected, then on row 1 (the encrypted
        // manual.txt), then with the permission refused; each one gets its own notification and
        // none of them produces a download event.
        view.invokeOperation("download");
        view.rowClick("entryentity", 1);
        view.invokeOperation("download");
        // From here on the stub refuses the download permission; row 1 stays selected, so the
        // permission is the only new obstacle.
        System.setProperty("stub.permission.refuse", "4X555Q=I3=A7");
        view.invokeOperation("download");
        assertEquals("[error: 未选中行, tip: 内容包数据加密，无法下载。, tip: 没有“下载”权限，请联系管理员。]",
                view.getNotifications().toString());
        assertTrue(view.getEvents().isEmpty());
    }

    @Test
    void installOpensTheLoadPageWithThePackageRows() {
        BillView view = detail("CC-001");
        // bar_install opens cc_loadpackage as a child with the package number; only items.json
        // becomes a row, so the upload-type guide.txt is left out.
        view.click("bar_install");
        BillView load = view.getChildren().get(0);
        assertEquals("cc_loadpackage", load.getFormId());
        assertEquals("CC-001", load.getFormShowParameter().getCustomParam("form_key_billno"));
        List<String> rows = load.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("sourcename")).collect(Collectors.toList());
        assertEquals("[items.json]", rows.toString());
    }

    @Test
    void installRefusesAPackageForAnotherVersionOrLanguage() {
        BillView old = detail("CC-002");
        // CC-002 fails the version check, so an error is shown and no load page opens.
        old.click("bar_install");
        assertEquals("[error: 内容包不适用于当前系统版本。]", old.getNotifications().toString());

        // With the stub language set to en_US, CC-001, which installs otherwise, fails on
        // language; the message names the current language.
        System.setProperty("stub.lang", "en_US");
        BillView other = detail("CC-001");
        other.click("bar_install");
        assertEquals("[error: 当前内容包不支持“English”]", other.getNotifications().toString());
        // Neither refusal opened a child page.
        assertTrue(old.getChildren().isEmpty() && other.getChildren().isEmpty());
    }

    @Test
    void installComparesVersionsAsNumbersAndRefusesAnEmptyVersionList() throws IOException {
        Path detail = catalog.resolve("CC-001.json");
        String json = new String(Files.readAllBytes(detail), StandardCharsets.UTF_8);
        // The package minimum is raised from V5.0.1 to V5.9.0 while the platform reports 5.10.0.0.
        // Compared part by part as numbers, 10 > 9, so the install goes ahead; compared as text,
        // "10" < "9" and it would be refused.
        Files.write(detail, json.replace("\"V5.0.1\"", "\"V5.9.0\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.versions", "constellation_base=5.10.0.0");
        BillView newer = detail("CC-001");
        newer.click("bar_install");
        BillView load = newer.getChildren().get(0);
        // Going on to btninstall only raises a single confirmation, with no error on either page.
        load.click("btninstall");
        assertTrue(newer.getNotifications().isEmpty() && load.getNotifications().isEmpty());
        assertEquals(1, load.getConfirms().size());

        // Removing the only version string leaves an empty version list, which install refuses
        // with the version error.
        Files.write(detail, json.replace("\"V5.0.1\"", "").getBytes(StandardCharsets.UTF_8));
        BillView none = detail("CC-001");
        none.click("bar_install");
        assertEquals("[error: 内容包不适用于当前系统版本。]", none.getNotifications().toString());
    }

    @Test
    void previewOfAnExcelRowAndRatingOpenTheirPages() {
        BillView view = detail("CC-003");
        // Row 0 of CC-003 is the xlsx file. previewfile opens the Excel preview with that file
        // name in p_f_n, and bar_score opens the rating page with the package number; the children
        // list keeps the order they were opened in.
        view.rowClick("entryentity", 0);
        view.invokeOperation("previewfile");
        view.click("bar_score");
        List<BillView> opened = view.getChildren();
        assertEquals("[cc_excelpreview, cc_resource_score]",
                opened.stream().map(BillView::getFormId).collect(Collectors.toList()).toString());
        assertEquals("accounttypes.xlsx", opened.get(0).getFormShowParameter().getCustomParam("p_f_n"));
        assertEquals("CC-003", opened.get(1).getFormShowParameter().getCustomParam("form_key_billno"));
    }
}
