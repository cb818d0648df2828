/*
 * Builds content packages inside the test: each is a zip holding a configure JSON and the
 * sub-package files. The configure JSON lists the sub-packages with their install codes and
 * records the MD5 of each packed file. Local packages are uploaded to the attachment file service
 * and described by a model carrying the load parameters; cloud packages are read from a catalogue
 * folder named by a system property. Each check or install runs a new DataPackageInstallerProxy.
 * Its listener, Recorder, logs every callback as a short string, hands back the user's selection
 * and keeps the log id, from which the saved cc_installlog and its sub-package rows are read.
 * Distinct id ranges and number prefixes per test keep the stored rows apart.
 */
package kd.imsc.cc.business.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.install.log.DataPackageInstallLogHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * Runs content packages built here through the check and install stages, as the load-package form and its
 * install job do, and reads what the listener was told and the saved log.
 */
class DataPackageInstallerProxyTest {

    /**
     * The entity that every JSON sub-package here installs into.
     */
    private static final String ITEM = "test_pkg_item";

    /**
     * The entity whose rows carry the attachment field files and the picture field pic, used by
     * the attachment tests.
     */
    private static final String ATTACH_BILL = "test_attach_bill";

    /** Two JSON sub-packages; b.zip (a zip of b.json) has the lower install code and goes first. */
    private static final String SUBS = sub("a.json", "01.02", null) + "," + sub("b.zip", "01.01", null);

    @TempDir
    Path dir;

    /**
     * Without a plugin the row uses install_way 1; with one, it uses install_way 3 and adds the
     * plugin name. Each row installs into ITEM as new, matched by number. install_code decides the
     * order, so 01.01 runs before 01.02.
     */
    private static String sub(String fileName, String code, String plugin) {
        return "{'install_way':" + (plugin == null ? 1 : 3) + ",'configitemname':'" + fileName + "','filename':'"
                + fileName + "','install_code':'" + code + "'" + (plugin == null ? "" : ",'plugin':'" + plugin + "'")
                + ",'install_info':{'formId':'" + ITEM + "','dataimporttype':'new','keyfields':',number','compare_key':1}}";
    }

    /**
     * Turns the single-quoted literals used throughout into JSON by swapping every ' for ".
     */
    private static byte[] bytes(String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An id-keyed record whose name equals its number.
     */
    private static String record(long id, String number) {
        return "'" + id + "':{'data':{'number':'" + number + "','name':'" + number + "'}}";
    }

    /**
     * Entries are written in the map's iteration order, which is why callers pass a LinkedHashMap
     * or a single-entry map.
     */
    private static byte[] zipBytes(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bos.toByteArray();
    }

    /** The sub-package files: a.json with two records, b.zip holding b.json with one. */
    private static Map<String, byte[]> files(String prefix, long baseId) throws IOException {
        // baseId + 1 to baseId + 3 are the record pks, and prefix makes the numbers unique per
        // test; for example, files("L1", 71000) gives L1-A1 with pk 71001.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.json", bytes("{'entityType':'" + ITEM + "'," + record(baseId + 1, prefix + "-A1") + ","
                + record(baseId + 2, prefix + "-A2") + "}"));
        files.put("b.zip", zipBytes(Collections.singletonMap("b.json",
                bytes("{'entityType':'" + ITEM + "'," + record(baseId + 3, prefix + "-B1") + "}"))));
        return files;
    }

    /** The configure file: the sub-package list and each file's MD5 as packed. */
    private static byte[] configure(String subs, Map<String, byte[]> files) {
        // The sub-package list is parsed into a JSON object first so the MD5 keys can be added
        // beside it.
        JSONObject configure = JSONObject.parseObject(new String(bytes("{'subdatapacket':[" + subs + "]}"),
                StandardCharsets.UTF_8));
        // Each MD5 is taken over the bytes passed here, which lets the altered-file test hash one
        // map and pack another.
        files.forEach((name, content) -> configure.put(name, DigestUtils.md5Hex(content)));
        return configure.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private File packageZip(Path folder, String number, byte[] configure, Map<String, byte[]> files) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // A null configure leaves the configure entry out, which is the case that fails with 401.
        if (configure != null) {
            entries.put("datapackage_configure.json", configure);
        }
        entries.putAll(files);
        // The zip is named after the package number, so the cloud catalogue holds CCT-C1.zip
        // beside CCT-C1.json.
        File zip = folder.resolve(number + ".zip").toFile();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(zipBytes(entries));
        }
        return zip;
    }

    /** A local package: its zip stored in the attachment file service, as the my-content record keeps it. */
    private DataPackageInputModel local(String number, byte[] configure, Map<String, byte[]> files) throws IOException {
        // The zip is written into the temporary folder first and its bytes are then uploaded. The
        // model's resource url is this stored path.
        File zip = packageZip(dir, number, configure, files);
        String path = "cc/test/" + number + ".zip";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(zip.getName(), path,
                new ByteArrayInputStream(Files.readAllBytes(zip.toPath()))));
        // Type localtab marks the model as a local package.
        return model(number, "localtab", path);
    }

    /** The model as the load-package form builds it: objInfoMap is the load parameters' form_key_entryinfo. */
    @SuppressWarnings("unchecked")
    private static DataPackageInputModel model(String number, String type, String url) {
        // Only a.json is described in the load parameters, with dataencrypt "true". So a.json's
        // log row shows this businessObjectType as its object, while b.zip's row falls back to its
        // file name.
        Map<String, String> file = new HashMap<>();
        file.put("fileName", "a.json");
        file.put("businessObjectType", "测试物料A");
        file.put("dataencrypt", "true");
        // form_key_entryinfo is cast unchecked to the string map the builder expects.
        Map<String, String> objInfo = (Map<String, String>) ResourceListProxy.getLoadParam(number + " name", "1.0", number,
                Collections.singletonList(file)).get("form_key_entryinfo");
        // Cloud tests pass null for type and url, so nothing points at the attachment file
        // service.
        return new DataPackageInputModel.Builder().id(number).name(number + " name").ver("1.0").type(type)
                .resourceFileUrl(url).objInfoMap(objInfo).build();
    }

    private static DynamicObject item(String number) {
        // Returns null when no ITEM row has the number, which the not-installed assertions rely
        // on.
        return BusinessDataServiceHelper.loadSingle(ITEM, new QFilter[] {new QFilter("number", "=", number)});
    }

    private static Recorder check(DataPackageInputModel model) {
        Recorder recorder = new Recorder();
        // A new proxy per call. The recorder collects the configs from the replace callback and
        // any failure call.
        new DataPackageInstallerProxy(model, recorder).invokeDataPackageInstallCheck();
        return recorder;
    }

    private static Recorder install(DataPackageInputModel model, String... selected) {
        Recorder recorder = new Recorder();
        // Each listed name is marked as chosen; names left out are absent from the selection and
        // are not installed.
        for (String fileName : selected) {
            recorder.selection.put(fileName, new DataPackageModifyResult(true, false));
        }
        // The task id is task- followed by the package number; the last constructor argument is
        // null.
        new DataPackageInstallerProxy(model, recorder, "task-" + model.getId(), null).invokeDataPackageInstallStage();
        return recorder;
    }

    private static DynamicObject subLog(DynamicObject log, String fileName) {
        DynamicObjectCollection rows = log.getDynamicObjectCollection("sub_install_entry");
        // Matches the sub-install row by subtitle and returns null if the file has no row.
        return rows.stream().filter(row -> fileName.equals(row.getString("subtitle"))).findFirst().orElse(null);
    }

    @Test
    void localPackageIsCheckedInstalledLoggedAndCountedAfterwards() throws Exception {
        DataPackageInputModel model = local("CCT-L1", configure(SUBS, files("L1", 71000)), files("L1", 71000));

        Recorder first = check(model);
        // The configs keep the order of the configure list, a.json before b.zip, not the install
        // order.
        assertEquals(Arrays.asList("a.json", "b.zip"), new ArrayList<>(first.configs.keySet()));
        DataPackageModifyConfig a = first.configs.get("a.json");
        assertEquals(0, a.getInstallCount());
        assertEquals(ITEM, a.getFormId());
        // Import type new is reported as 1.
        assertEquals(1, a.getImportType());
        assertTrue(a.isDataEncrypt(), "the dataencrypt flag of the load parameters reaches the row");
        // A successful check calls no recorded listener method. Only the replace callback, which
        // is not logged in calls, receives the configs.
        assertTrue(first.calls.isEmpty(), first.calls.toString());

        Recorder run = install(model, "a.json", "b.zip");
        // info reports one package with two sub-packages. Progress arrives in install-code order,
        // b (01.01) and then a (01.02), each with status 1. finish carries overall status 1 and
        // the file names in that same order.
        assertEquals(Arrays.asList("info 1/2", "progress b 1", "progress a 1", "finish 1 [b.zip, a.json]"), run.calls);
        assertNotNull(item("L1-A2"));
        assertNotNull(item("L1-B1"));

        DynamicObject log = BusinessDataServiceHelper.loadSingle(run.logId, "cc_installlog");
        assertEquals(1, log.getInt("status"));
        assertEquals(2, log.getInt("subsuccesssize"));
        assertEquals(0, log.getInt("subfailsize"));
        assertEquals("CCT-L1", log.getString("pid"));
        // The install message numbers the sub-packages from 1 in install order, so b.zip comes
        // first.
        assertTrue(log.getString("installmsg_tag").startsWith("1: “b.zip”引入成功。"), log.getString("installmsg_tag"));
        DynamicObject aLog = subLog(log, "a.json");
        assertEquals("测试物料A", aLog.getString("subobj"));
        assertEquals(2, aLog.getInt("successcount"));
        // The total and success counts both cover a.json's two records.
        assertEquals("“a.json”引入成功。总数：2，成功：2。", aLog.getString("subinstallmsg_tag"));
        assertEquals("b.zip", subLog(log, "b.zip").getString("subobj"));

        // A second check on the same package sees one earlier successful install of each
        // sub-package.
        Recorder second = check(model);
        assertEquals(1, second.configs.get("a.json").getInstallCount());
        assertEquals(1, second.configs.get("b.zip").getInstallCount());
    }

    @Test
    void installStageAfterAReleasingCheckOnTheSameProxyDownloadsAgainAndInstalls() throws Exception {
        // One recorder and one proxy serve both stages, with only a.json selected.
        Recorder recorder = new Recorder();
        recorder.selection.put("a.json", new DataPackageModifyResult(true, false));
        DataPackageInstallerProxy proxy = new DataPackageInstallerProxy(
                local("CCT-R1", configure(SUBS, files("R1", 78000)), files("R1", 78000)), recorder, "task-R1", null);
        // The check runs first on the same proxy, just as the form runs it before starting its
        // install job.
        proxy.invokeDataPackageInstallCheck();
        proxy.invokeDataPackageInstallStage();

        // No failure call comes between the stages, and the install itself succeeds after the
        // check has run.
        assertEquals(Arrays.asList("info 1/2", "progress a 1", "finish 1 [a.json]"), recorder.calls);
        assertNotNull(item("R1-A1"));
    }

    @Test
    void cloudPackageIsDownloadedFromTheCatalogueAndItsLogSent() throws Exception {
        // The catalogue holds the package description CCT-C1.json and its zip. The system property
        // points the cloud lookup at this folder, and the finally block clears it.
        Path catalogue = Files.createDirectories(dir.resolve("catalogue"));
        Files.write(catalogue.resolve("CCT-C1.json"), bytes("{'pkgNumber':'CCT-C1','pkgName':'cloud'}"));
        packageZip(catalogue, "CCT-C1", configure(SUBS, files("C1", 72000)), files("C1", 72000));
        System.setProperty("stub.cloud.catalog", catalogue.toString());
        try {
            DataPackageInputModel model = model("CCT-C1", null, null);
            // Nothing from C1 has been installed yet.
            assertEquals(0, check(model).configs.get("b.zip").getInstallCount());

            Recorder run = install(model, "b.zip");
            assertEquals(Arrays.asList("info 1/2", "progress b 1", "finish 1 [b.zip]"), run.calls);
            assertNotNull(item("C1-B1"));
            assertNull(item("C1-A1"), "a sub-package left out of the selection is not installed");

            // The detail request is keyed by package number; loadTimes 1 shows that one install
            // was reported.
            Map<String, Object> header = new HashMap<>();
            header.put("pkgNum", "CCT-C1");
            Object detail = GcpManager.getDetail(header).getData();
            assertEquals(1, ((Map<?, ?>) detail).get("loadTimes"), "the cloud received the install log");
        } finally {
            System.clearProperty("stub.cloud.catalog");
        }
    }

    @Test
    void fileAlteredAfterPackingFailsWith3001NamingIt() throws Exception {
        Map<String, byte[]> packed = files("X1", 73000);
        Map<String, byte[]> altered = files("X1", 73000);
        // a.json's content is replaced after the MD5s were taken from packed.
        altered.put("a.json", bytes("{'entityType':'" + ITEM + "'," + record(73009, "X1-EVIL") + "}"));
        Recorder run = install(local("CCT-X1", configure(SUBS, packed), altered), "a.json", "b.zip");

        // The install stops right after the info call with code 3001 naming a.json. b.zip, though
        // unchanged and first by install code, is not installed either.
        assertEquals(Arrays.asList("info 1/2", "fail 3001 检查到文件“a.json”内容被修改，无法加载。\n"), run.calls);
        assertNull(item("X1-B1"));
    }

    @Test
    void packageWithoutConfigurationFailsWith401() throws Exception {
        // Without datapackage_configure.json the check fails with 401 and never calls the replace
        // callback, so configs stays the empty default.
        Recorder recorder = check(local("CCT-N1", null, files("N1", 74000)));

        assertEquals(Collections.singletonList("fail 401 数据安装包配置文件不存在"), recorder.calls);
        assertTrue(recorder.configs.isEmpty());
    }

    @Test
    void emptySelectionFailsWith1001AndSavesNoLog() throws Exception {
        // No file names are passed, so the selection handed back is empty.
        Recorder run = install(local("CCT-E1", configure(SUBS, files("E1", 75000)), files("E1", 75000)));

        assertEquals(Arrays.asList("info 1/2", "fail 1001 请选中要安装的子包列表。"), run.calls);
        // The third argument selects the sub-package status counted, 2 being failure. It finds
        // nothing for a.json, as no log is saved.
        assertEquals(0, DataPackageInstallLogHelper.getDataPackageInstallCount("CCT-E1", "a.json", 2));
        assertNull(item("E1-A1"));
    }

    @Test
    void subPackageWithUnknownPluginIsLoggedAsFailedWhileTheOthersInstall() throws Exception {
        Map<String, byte[]> files = files("U1", 76000);
        // c.json is added to the files so its MD5 is in the configure and the content check
        // passes; only its plugin can fail.
        files.put("c.json", bytes("{'entityType':'" + ITEM + "'," + record(76009, "U1-C1") + "}"));
        // Code 01.03 puts c.json last. The old package name is adapted into
        // kd.imsc.cc.business.install.plugin.NoSuchImpl, which the log message then names.
        String subs = SUBS + "," + sub("c.json", "01.03", "old.pkg.NoSuchImpl");
        Recorder run = install(local("CCT-U1", configure(subs, files), files), "a.json", "b.zip", "c.json");

        // c.json reports status 2 while a and b report 1. With one failed and two successful
        // sub-packages, the finish status becomes 3.
        assertEquals(Arrays.asList("info 1/3", "progress b 1", "progress a 1", "progress c 2",
                "finish 3 [b.zip, a.json, c.json]"), run.calls);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(run.logId, "cc_installlog");
        assertEquals(2, log.getInt("subsuccesssize"));
        assertEquals(1, log.getInt("subfailsize"));
        DynamicObject cLog = subLog(log, "c.json");
        assertEquals(2, cLog.getInt("substatus"));
        assertEquals(0, cLog.getInt("successcount"));
        assertEquals(1, cLog.getInt("failcount"));
        assertTrue(cLog.getString("subinstallmsg_tag").contains("kd.imsc.cc.business.install.plugin.NoSuchImpl"),
                cLog.getString("subinstallmsg_tag"));
        assertNull(item("U1-C1"));

        // Counting by status per file: a.json has one success (1), and c.json has no success (1)
        // and one failure (2).
        assertEquals(1, DataPackageInstallLogHelper.getDataPackageInstallCount("CCT-U1", "a.json", 1));
        assertEquals(0, DataPackageInstallLogHelper.getDataPackageInstallCount("CCT-U1", "c.json", 1));
        assertEquals(1, DataPackageInstallLogHelper.getDataPackageInstallCount("CCT-U1", "c.json", 2));
    }

    @Test
    void zippedJsonSubPackageIsCountedOverAllItsFiles() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // p1.json holds 2 records and p2.json holds 3, both zipped into p.zip.
        entries.put("p1.json", bytes("{'entityType':'" + ITEM + "'," + record(77001, "Z1-1") + "," + record(77002, "Z1-2") + "}"));
        entries.put("p2.json", bytes("{'entityType':'" + ITEM + "'," + record(77003, "Z1-3") + "," + record(77004, "Z1-4") + ","
                + record(77005, "Z1-5") + "}"));
        Map<String, byte[]> files = Collections.singletonMap("p.zip", zipBytes(entries));
        // A single sub-package with install code 01.
        Recorder run = install(local("CCT-Z1", configure(sub("p.zip", "01", null), files), files), "p.zip");

        DynamicObject pLog = subLog(BusinessDataServiceHelper.loadSingle(run.logId, "cc_installlog"), "p.zip");
        // The counts sum across both files: 2 + 3 = 5.
        assertEquals(5, pLog.getInt("successcount"));
        assertEquals("“p.zip”引入成功。总数：5，成功：5。", pLog.getString("subinstallmsg_tag"));
    }

    /** A sub-package installing into the attachment bill, matched on number, the given way (1 JSON, 2 Excel). */
    private static String attachSub(String fileName, int way) {
        // overridenew on number updates an existing row. pagetype excel is sent for both install
        // ways.
        return "{'install_way':" + way + ",'filename':'" + fileName + "','install_code':'01','install_info':{'formId':'"
                + ATTACH_BILL + "','pagetype':'excel','dataimporttype':'overridenew','keyfields':',number','compare_key':1}}";
    }

    /** What the attachment service stores for the one attachment that the row's field points at. */
    private static String storedAttachment(long id) throws IOException {
        // Exactly one attachment is expected in the files field.
        DynamicObjectCollection field = BusinessDataServiceHelper.loadSingle(id, ATTACH_BILL).getDynamicObjectCollection("files");
        assertEquals(1, field.size());
        // The attachment's url is read from bd_attachment, and its bytes are loaded from the
        // attachment file service.
        String url = BusinessDataServiceHelper.loadSingle(field.get(0).get("fbasedataid_id"), "bd_attachment").getString("url");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    void zippedExcelSubPackageRestoresTheAttachmentsOfItsRows() throws Exception {
        // Row 79001 exists before the install, so overridenew updates it through its number MCX-1.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACH_BILL);
        row.set("id", 79001L);
        row.set("number", "MCX-1");
        SaveServiceHelper.save(new DynamicObject[] {row});
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(ATTACH_BILL);
            // Written from sheet row 2 onwards: field keys, then headers, then one data row, in
            // two columns.
            String[][] rows = {{"number", "name"}, {"*编码", "名称"}, {"MCX-1", "一"}};
            for (int r = 0; r < rows.length; r++) {
                sheet.createRow(r + 2).createCell(0).setCellValue(rows[r][0]);
                sheet.getRow(r + 2).createCell(1).setCellValue(rows[r][1]);
            }
            wb.write(xlsx);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mc.xlsx", xlsx.toByteArray());
        // Attachment content is stored under attach/ and referred to by its name c1 in
        // fileContent.
        entries.put("attach/c1", bytes("field file"));
        // attContent is keyed by record pk 79001 and then by the field name files.
        entries.put("mc_attach.json", bytes("{'entityType':'" + ATTACH_BILL + "','attContent':{'79001':{"
                + "'attfield':{'files':[{'name':'f.txt','fileContent':'c1'}]}}}}"));
        Map<String, byte[]> files = Collections.singletonMap("mc.zip", zipBytes(entries));
        // install_way 2 marks an Excel sub-package.
        install(local("CCT-MX", configure(attachSub("mc.zip", 2), files), files), "mc.zip");

        // Both the name from the Excel row and the attachment from the zip reached row 79001.
        assertEquals("一", BusinessDataServiceHelper.loadSingle(79001L, ATTACH_BILL).getString("name"));
        assertEquals("field file", storedAttachment(79001L));
    }

    @Test
    void recordWithAttachmentsAndNoPictureGetsItsAttachments() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // 79101 has a picture path, while 79102 has none.
        entries.put("bill.json", bytes("{'entityType':'" + ATTACH_BILL + "','79101':{'data':{'number':'NP-1',"
                + "'pic':'/t0/a0/20200101/cc/p.png'}},'79102':{'data':{'number':'NP-2'}}}"));
        entries.put("attach/c1", bytes("first file"));
        entries.put("attach/c2", bytes("second file"));
        // allPictureMap gives picture content only for 79101: the Base64 of the bytes of "png".
        entries.put("bill_attach.json", bytes("{'entityType':'" + ATTACH_BILL + "','attContent':{"
                + "'79101':{'attfield':{'files':[{'name':'a.txt','fileContent':'c1'}]}},"
                + "'79102':{'attfield':{'files':[{'name':'b.txt','fileContent':'c2'}]}}},"
                + "'allPictureMap':{'79101':{'pic':'" + Base64.getEncoder().encodeToString(bytes("png")) + "'}}}"));
        Map<String, byte[]> files = Collections.singletonMap("np.zip", zipBytes(entries));
        // install_way 1 marks a JSON sub-package.
        Recorder run = install(local("CCT-NP", configure(attachSub("np.zip", 1), files), files), "np.zip");

        assertEquals(Arrays.asList("info 1/1", "progress np 1", "finish 1 [np.zip]"), run.calls);
        assertEquals("first file", storedAttachment(79101L));
        assertEquals("second file", storedAttachment(79102L));
        // The pic path of 79101 is replaced by a new one during the install.
        assertFalse(BusinessDataServiceHelper.loadSingle(79101L, ATTACH_BILL).getString("pic").startsWith("/t0/"));
    }

    /** The listener the load-package form is: it records each call and answers with the rows the user ticked. */
    private static final class Recorder implements IDataPackageInstallListener {
        /**
         * One string per callback, in call order, compared whole by the tests.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Handed back as the user's choice; empty unless the install helper fills it.
         */
        final Map<String, DataPackageModifyResult> selection = new HashMap<>();
        /**
         * Stays the empty map until the replace callback runs, which a failing check never
         * reaches.
         */
        Map<String, DataPackageModifyConfig> configs = Collections.emptyMap();
        /**
         * Set by finish and used to load the saved cc_installlog.
         */
        String logId;

        @Override
        public void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount) {
            // Recorded as info followed by the package and sub-package counts, e.g. "info 1/2".
            calls.add("info " + totalPackageCount + "/" + subPackageCount);
        }

        @Override
        public void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus) {
            // Recorded with the file name and that sub-package's status, e.g. "progress b 1".
            calls.add("progress " + fileName + " " + subStatus);
        }

        @Override
        public void dataPackageInstallFinish(String installMsg, String id, int status, List<String> fileNames) {
            logId = id;
            // Recorded with the overall status and the file names in install order.
            calls.add("finish " + status + " " + fileNames);
        }

        @Override
        public void dataPackageInstallFail(int code, String errMsg) {
            // Recorded with the code and the message as given.
            calls.add("fail " + code + " " + errMsg);
        }

        @Override
        public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(
                Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
            // Keeps the configs for the assertions and returns null.
            configs = beforeDataPackageMap;
            return null;
        }

        @Override
        public Map<String, DataPackageModifyResult> getDataPackageReplaceAsync() {
            // Returns the selection; an empty one leads to the 1001 failure.
            return selection;
        }
    }
}
