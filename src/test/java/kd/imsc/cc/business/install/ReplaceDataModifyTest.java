/*
 * Checks that a base-data replacement, org A swapped for org B, reaches installed rows and
 * rewritten files. Two tests drive the whole install job. Each uploads a zipped package to the
 * attachment file service and passes a replacement map for every file. Two other tests call a
 * handler's check and subPackageDataModify directly on files in a temporary directory and inspect
 * the results. The orgs are created once before all tests with fixed ids. The JSON records, the
 * sheets and the replacement maps all refer to those ids.
 */
package kd.imsc.cc.business.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.helper.installprogress.InstallProgressServiceTaskImpl;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.enums.InstallWay;

/**
 * Base-data replacement chosen on the load page: through the install job as the page submits it, and the JSON and
 * Excel handlers' subPackageDataModify on the files, as the install pipeline calls it before installing.
 */
class ReplaceDataModifyTest {

    /**
     * Entity of every JSON data file here; the Excel rows go to test_material instead.
     */
    private static final String BILL = "test_attach_bill";

    @TempDir
    Path dir;

    /**
     * Runs once per class, so both orgs exist before any test: A as 760001 and B as 760002, the
     * ids written into json() and the replacement maps.
     */
    @BeforeAll
    static void orgs() {
        for (String suffix : new String[] {"A", "B"}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", "A".equals(suffix) ? 760001L : 760002L);
            org.set("number", "H5-ORG-" + suffix);
            org.set("name", "组织" + suffix);
            SaveServiceHelper.save(new DynamicObject[] {org});
        }
    }

    private static String q(String text) {
        return text.replace('\'', '"');
    }

    /** A JSON data file whose records point at org A, as the package's exporter writes them. */
    private static byte[] json(long id, String... numbers) {
        StringBuilder text = new StringBuilder("{'entityType':'" + BILL + "'");
        // Record ids count up from id: json(8851, "RJ-1", "RJ-2") gives records 8851 and 8852.
        for (String number : numbers) {
            // Each record names org A twice: as org_id in data and in a bd entry of bos_org,
            // number, A's id and A's number. The modify test expects both to become org B's
            // values.
            text.append(",'").append(id++).append("':{'data':{'number':'").append(number)
                    .append("','org_id':760001},'bd':{'org':['bos_org','number',760001,'H5-ORG-A']}}");
        }
        return q(text.append('}').toString()).getBytes(StandardCharsets.UTF_8);
    }

    /** A sheet as the import template has it: keys on row 3, fill rules on row 4, data from row 5. */
    private static byte[] xlsx(String[]... rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("测试物料");
            // Argument row r goes to sheet row r + 2, so the first argument lands on the third
            // row.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * rowIndex is zero-based, so 3 is the fill-rule row and 4 the first data row. Every cell is
     * read as a string, which works because xlsx() writes only strings.
     */
    private static String[] cells(Path xlsx, int rowIndex) throws IOException {
        try (InputStream in = Files.newInputStream(xlsx); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Row row = wb.getSheetAt(0).getRow(rowIndex);
            String[] values = new String[row.getLastCellNum()];
            for (int c = 0; c < values.length; c++) {
                values[c] = row.getCell(c).getStringCellValue();
            }
            return values;
        }
    }

    /**
     * Builds a zip in memory with entries in map order; used for packages, nested zips and files
     * on disk alike.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Loads the row by number and returns its org's number, the value the assertions compare.
     */
    private static String org(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("number", "=", number)}).getString("org.number");
    }

    /** The JSON sub-package entry of a configure file, installing into the bill with orgs compared by number. */
    private static String jsonSub(String fileName) {
        return "{'install_way':1,'filename':'" + fileName + "','install_code':'01',"
                + "'install_info':{'formId':'" + BILL + "','dataimporttype':'new','keyfields':',number','compare_key':1}}";
    }

    /** Runs the install job on a local package of these files, each ticked with org B chosen for its org, as the load page submits it. */
    private static void installWithOrgB(String number, Map<String, byte[]> files, String subs) throws IOException {
        // The configure file lists the sub-packages and, under each file name, the MD5 hex of that
        // file's bytes.
        JSONObject configure = new JSONObject();
        configure.put("subdatapacket", JSON.parseArray(q(subs)));
        files.forEach((name, content) -> configure.put(name, DigestUtils.md5Hex(content)));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The configure file goes in first, then the data files in the order given.
        entries.put("datapackage_configure.json", configure.toJSONString().getBytes(StandardCharsets.UTF_8));
        entries.putAll(files);
        // The path is derived from the package number, so each test uploads its own file.
        String path = "cc/test/" + number + ".zip";
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(number + ".zip", path, new ByteArrayInputStream(zip(entries))));
        DataPackageInputModel model = new DataPackageInputModel.Builder().id(number).name("替换").ver("1.0")
                .type("localtab").resourceFileUrl(path).objInfoMap(new HashMap<>()).build();

        // What the load page hands the job for each ticked file: the field's chosen org as pkId and entityName.
        Map<String, DataPackageModifyResult> replaceData = new HashMap<>();
        // One entry per file name, matching the zip and subdatapacket names; each maps field org
        // to org B by pkId 760002 and entity bos_org.
        for (String file : files.keySet()) {
            Map<String, Object> choice = new HashMap<>();
            choice.put("fields", JSON.parseArray("[\"org\"]"));
            choice.put("pkId", "760002");
            choice.put("entityName", "bos_org");
            Map<String, Object> replaceMap = new HashMap<>();
            replaceMap.put("org", choice);
            DataPackageModifyResult result = new DataPackageModifyResult(true, true);
            result.setReplaceRegMap(replaceMap);
            replaceData.put(file, result);
        }
        Map<String, Object> params = new HashMap<>();
        // Both the model and the map travel as JSON strings under the job's parameter keys.
        params.put("job_param_model", JSON.toJSONString(model));
        params.put("job_param_replaceData", JSON.toJSONString(replaceData));
        // The feedback is a JSON string whose installFailResult must be absent; the whole feedback
        // is shown if it is not.
        Object feedback = new InstallProgressServiceTaskImpl().execute("task-" + number, params);
        assertNull(JSON.parseObject((String) feedback).get("installFailResult"), (String) feedback);
    }

    @Test
    void installJobInstallsJsonAndExcelRowsWithTheOrgChosenOnTheLoadPage() throws Exception {
        // Both files name org A (760001 in the JSON, H5-ORG-A in the sheet), so H5-ORG-B on every
        // row shows the replacement reached both install ways.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("a.json", json(8851, "RJ-1", "RJ-2"));
        files.put("b.xlsx", xlsx(new String[] {"number", "org.number"}, new String[] {"*编码", "组织"}, new String[] {"RX-1", "H5-ORG-A"}));
        installWithOrgB("H5-REPLACE", files, "[" + jsonSub("a.json") + ",{'install_way':2,'filename':'b.xlsx','install_code':'02',"
                + "'install_info':{'formId':'test_material','pagetype':'excel','dataimporttype':'new'}}]");

        assertEquals("H5-ORG-B", org(BILL, "RJ-1"));
        assertEquals("H5-ORG-B", org(BILL, "RJ-2"));
        assertEquals("H5-ORG-B", org("test_material", "RX-1"));
    }

    @Test
    void installJobInstallsAZippedJsonFileWithTheOrgChosenOnTheLoadPage() throws Exception {
        // The replacement is keyed by the outer c.zip, yet it must reach record 8871 in the c.json
        // inside it.
        Map<String, byte[]> files = Collections.singletonMap("c.zip", zip(Collections.singletonMap("c.json", json(8871, "RZ-1"))));
        installWithOrgB("H5-REPLACE-ZIP", files, "[" + jsonSub("c.zip") + "]");

        assertEquals("H5-ORG-B", org(BILL, "RZ-1"));
    }

    /**
     * Unlike the job's map, this choice carries the loaded org B object under new_data rather than
     * pkId and entityName.
     */
    private static DataPackageModifyResult replaceOrgWithB() {
        Map<String, Object> choice = new HashMap<>();
        choice.put("new_data", BusinessDataServiceHelper.loadSingle(760002L, "bos_org"));
        choice.put("fields", JSON.parseArray("[\"org\"]"));
        Map<String, Object> replaceMap = new HashMap<>();
        replaceMap.put("org", choice);
        DataPackageModifyResult result = new DataPackageModifyResult(true, true);
        result.setReplaceRegMap(replaceMap);
        return result;
    }

    /**
     * Sets compare_key 1 and condition_must_field ,org; only check and modify run, and nothing is
     * installed.
     */
    private void modify(InstallWay way, String fileName) {
        SubDataConfigureInfo config = JSON.parseObject(q("{'filename':'" + fileName + "','install_info':{'formId':'" + BILL
                + "','compare_key':1,'condition_must_field':',org'}}"), SubDataConfigureInfo.class);
        config.setFileDirectory(dir.toString());
        ISubPackageHandler handler = SubDataPackageDispatchFactory.getSubDataPackageWithInstallWay(way);
        assertTrue(handler.checkSubDataPackageFile(config).isSuccess());
        handler.subPackageDataModify(config, replaceOrgWithB());
    }

    @Test
    void filesTakeTheNewPkAndNumberAndTheOriginalsStayAsBak() throws Exception {
        // Kept to compare with the _bak copy the modify step must leave.
        byte[] original = json(8861, "RF-1");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("a.json", original);
        // An attach file holding only entityType, used to show that no _bak is made for it.
        entries.put("a_attach.json", q("{'entityType':'" + BILL + "'}").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("p.zip"), zip(entries));
        Files.write(dir.resolve("b.xlsx"), xlsx(new String[] {"number", "org.number", "org.id"},
                new String[] {"*编码", "*组织", "*组织内码"}, new String[] {"RF-2", "H5-ORG-A", "760001"}));
        modify(InstallWay.JSON, "p.zip");
        modify(InstallWay.EXCEL, "b.xlsx");

        // The test expects the zip's contents to be extracted into a directory named after it
        // without the extension: p.zip goes into p.
        Path unzipped = dir.resolve("p");
        JSONObject record = JSON.parseObject(new String(Files.readAllBytes(unzipped.resolve("a.json")), StandardCharsets.UTF_8))
                .getJSONObject("8861");
        // Both the bd entry and org_id now hold org B, as strings: 760002 and H5-ORG-B.
        assertEquals(Arrays.asList("bos_org", "number", "760002", "H5-ORG-B"), record.getJSONObject("bd").getJSONArray("org"));
        assertEquals("760002", record.getJSONObject("data").getString("org_id"));
        // The original file is kept byte for byte beside it with a _bak suffix.
        assertArrayEquals(original, Files.readAllBytes(unzipped.resolve("a.json_bak")));
        assertFalse(Files.exists(unzipped.resolve("a_attach.json_bak")));

        // In the fill-rule row the asterisk is dropped from the two org columns, *组织 and *组织内码,
        // while *编码 keeps it.
        assertArrayEquals(new String[] {"*编码", "组织", "组织内码"}, cells(dir.resolve("b.xlsx"), 3));
        // The data row takes org B's number and id in place of org A's; the _bak workbook keeps
        // the old row.
        assertArrayEquals(new String[] {"RF-2", "H5-ORG-B", "760002"}, cells(dir.resolve("b.xlsx"), 4));
        assertArrayEquals(new String[] {"RF-2", "H5-ORG-A", "760001"}, cells(dir.resolve("b.xlsx_bak"), 4));
    }

    @Test
    void xlsxOverFiveMegabytesIsLeftAsItIs() throws Exception {
        // 6 × 1024 × 1024 = 6,291,456 zero bytes, not even a valid workbook, yet the check inside
        // modify() must still pass.
        Files.write(dir.resolve("big.xlsx"), new byte[6 * 1024 * 1024]);
        modify(InstallWay.EXCEL, "big.xlsx");
        // Size unchanged and no _bak: the file is skipped rather than rewritten.
        assertEquals(6 * 1024 * 1024, Files.size(dir.resolve("big.xlsx")));
        assertFalse(Files.exists(dir.resolve("big.xlsx_bak")));
    }
}
