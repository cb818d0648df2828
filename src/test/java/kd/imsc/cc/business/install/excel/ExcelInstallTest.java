/*
 * Covers the Excel handler on new and override imports, partial row failures, zips of several
 * workbooks, a refused import permission and a wrong file type. Each test writes workbooks laid
 * out by sheet() into a temporary directory, builds a configuration with config() and runs
 * install(). stored() then reads test_material rows by number prefix to check what was saved. Two
 * org records, created once for the class, give the sheets' org.number column something to resolve
 * to.
 */
package kd.imsc.cc.business.install.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.enums.InstallWay;

/**
 * Excel sub-packages through the standard import, driven as DataPackageInstallerProxy does: check,
 * data modify, install; results and the store are read back.
 */
class ExcelInstallTest {

    @TempDir
    Path dir;

    /**
     * One Excel handler shared by every test of an instance.
     */
    private final ISubPackageHandler handler = SubDataPackageDispatchFactory.getSubDataPackageWithInstallWay(InstallWay.EXCEL);

    /**
     * Only ORG-1 and ORG-2 exist, so ORG-X in a sheet resolves to nothing.
     */
    @BeforeAll
    static void orgs() {
        for (String number : new String[]{"ORG-1", "ORG-2"}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("number", number);
            org.set("name", "组织" + number);
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
    }

    /**
     * The permission test sets these stub properties; clearing them after each test keeps the
     * refusal and the temp directory from reaching later tests.
     */
    @AfterEach
    void reset() {
        System.clearProperty("stub.permission.refuse");
        System.clearProperty("stub.tempfile.dir");
    }

    /** A sheet as the platform's template has it: keys on row 3, fill rules on row 4, data from row 5. */
    private static void sheet(OutputStream out, String[]... data) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("测试物料");
            // Row 1 holds the title and row 2 stays empty, then keys and fill rules follow. The
            // first data row is therefore sheet row 5, and the second data row, B-2, is reported
            // as 第6行.
            sheet.createRow(0).createCell(0).setCellValue("测试物料");
            String[][] head = {{"number", "name", "org.number", "qty"}, {"*编码", "名称", "组织", "数量"}};
            for (int r = 0; r < head.length + data.length; r++) {
                String[] values = r < head.length ? head[r] : data[r - head.length];
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            wb.write(out);
        }
    }

    private SubDataConfigureInfo config(String fileName, String importType, String keyFields) {
        // keyFields goes into install_info as given: empty for plain new imports, ,number for
        // overridenew.
        SubDataConfigureInfo info = JSON.parseObject("{\"install_way\":2,\"filename\":\"" + fileName + "\",\"install_info\":"
                + "{\"formId\":\"test_material\",\"pagetype\":\"excel\",\"dataimporttype\":\"" + importType
                + "\",\"keyfields\":\"" + keyFields + "\"}}", SubDataConfigureInfo.class);
        info.setFileDirectory(dir.toString());
        return info;
    }

    private SubDataInstallResult install(SubDataConfigureInfo info) {
        SubDataCheckResult check = handler.checkSubDataPackageFile(info);
        assertTrue(check.isSuccess(), check.getErrorMsg());
        // Runs the modify step as the pipeline does, with no replace map set.
        handler.subPackageDataModify(info, new DataPackageModifyResult(true, false));
        return handler.installPacket(info, info.getInstallInfo());
    }

    private static List<String> stored(String prefix) {
        // Rows are rendered as number/name/org/qty and sorted, so the expected lists do not depend
        // on query order.
        return QueryServiceHelper.query("test_material", "number,name,org.number,qty",
                        new QFilter[]{new QFilter("number", "like", prefix + "%")}).stream()
                .map(r -> r.getString("number") + "/" + r.getString("name") + "/" + r.getString("org.number") + "/" + r.getInt("qty"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void newThenOverrideNewOnNumberUpdatesInsteadOfDuplicating() throws Exception {
        try (OutputStream out = new FileOutputStream(dir.resolve("mat.xlsx").toFile())) {
            sheet(out, new String[]{"A-1", "螺丝", "ORG-1", "5"}, new String[]{"A-2", "螺母", "ORG-2", "7"},
                    new String[]{"A-3", "垫片", "ORG-1", "9"});
        }
        SubDataInstallResult first = install(config("mat.xlsx", "new", ""));
        assertTrue(first.isSuccess(), first.getReport());
        assertEquals(3, first.getTotal());
        assertEquals(Arrays.asList("A-1/螺丝/ORG-1/5", "A-2/螺母/ORG-2/7", "A-3/垫片/ORG-1/9"), stored("A-"));

        try (OutputStream out = new FileOutputStream(dir.resolve("mat.xlsx").toFile())) {
            sheet(out, new String[]{"A-1", "螺丝2", "ORG-2", "6"}, new String[]{"A-4", "弹垫", "ORG-1", "1"});
        }
        // overridenew keyed on number: A-1 is updated in place and A-4 added, while A-2 and A-3
        // stay untouched, four rows in all rather than five.
        SubDataInstallResult second = install(config("mat.xlsx", "overridenew", ",number"));
        assertTrue(second.isSuccess(), second.getReport());
        assertEquals(Arrays.asList("A-1/螺丝2/ORG-2/6", "A-2/螺母/ORG-2/7", "A-3/垫片/ORG-1/9", "A-4/弹垫/ORG-1/1"),
                stored("A-"));
    }

    @Test
    void unknownBaseDataNumberFailsOnlyItsRow() throws Exception {
        try (OutputStream out = new FileOutputStream(dir.resolve("part.xlsx").toFile())) {
            sheet(out, new String[]{"B-1", "甲", "ORG-1", "1"}, new String[]{"B-2", "乙", "ORG-X", "2"},
                    new String[]{"B-3", "丙", "ORG-2", "3"});
        }
        SubDataInstallResult result = install(config("part.xlsx", "new", ""));
        // One bad row makes the whole result unsuccessful, yet total stays 3 and only 1 counts as
        // failed.
        assertFalse(result.isSuccess());
        assertEquals(3, result.getTotal());
        assertEquals(1, result.getFailed());
        assertTrue(result.getReport().contains("部分成功") && result.getReport().contains("第6行")
                && result.getReport().contains("ORG-X"), result.getReport());
        // The valid rows on either side of the failed one are still saved.
        assertEquals(Arrays.asList("B-1/甲/ORG-1/1", "B-3/丙/ORG-2/3"), stored("B-"));
    }

    @Test
    void zipOfFiveSheetsAddsUpTotalsWithOneReportPerBatch() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("five.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("a.xlsx"));
            // Each workbook is written through NoCloseStream so the next putNextEntry still has an
            // open zip stream.
            sheet(new NoCloseStream(zip), new String[]{"C-1", "一", "ORG-1", "1"}, new String[]{"C-2", "二", "ORG-1", "2"});
            for (String name : new String[]{"b", "c", "d", "e"}) {
                zip.putNextEntry(new ZipEntry(name + ".xlsx"));
                sheet(new NoCloseStream(zip), new String[]{"C-" + name, name, "ORG-2", "3"});
            }
        }
        SubDataInstallResult result = install(config("five.zip", "new", ""));
        assertTrue(result.isSuccess(), result.getReport());
        // a.xlsx holds two rows and b to e one each, so the total is 2 + 4 = 6.
        assertEquals(6, result.getTotal());
        assertEquals(0, result.getFailed());
        String batches = result.getMsg().toString();
        // One message per workbook: 第1批 for a.xlsx through 第5批 for e.xlsx.
        assertTrue(batches.contains("第1批") && batches.contains("第5批") && batches.contains("“a.xlsx”引入成功")
                && batches.contains("“e.xlsx”引入成功"), batches);
        assertEquals(6, stored("C-").size());
    }

    @Test
    void userWithoutImportPermissionUploadsNothing() throws Exception {
        File temp = Files.createDirectories(dir.resolve("temp")).toFile();
        // Temp uploads go to a directory the test can count; the refuse property's value is passed
        // as it stands.
        System.setProperty("stub.tempfile.dir", temp.getPath());
        System.setProperty("stub.permission.refuse", "47156aff000000ac");
        try (OutputStream out = new FileOutputStream(dir.resolve("deny.xlsx").toFile())) {
            sheet(out, new String[]{"D-1", "丁", "ORG-1", "1"});
        }
        SubDataInstallResult result = install(config("deny.xlsx", "new", ""));
        // An error result, an empty temp directory and no saved row show the import stops before
        // any upload.
        assertTrue(result.isError());
        assertEquals(0, temp.list().length);
        assertTrue(stored("D-").isEmpty());
    }

    @Test
    void fileNeitherZipNorXlsxIsRefused() throws Exception {
        Files.write(dir.resolve("data.csv"), "number,name".getBytes());
        // The refusal comes from the check, before any install step.
        SubDataCheckResult check = handler.checkSubDataPackageFile(config("data.csv", "new", ""));
        assertFalse(check.isSuccess());
        assertTrue(check.getErrorMsg().contains("只允许zip或xlsx"), check.getErrorMsg());
    }

    /** POI closes the stream it writes to; a zip entry must stay open. */
    private static final class NoCloseStream extends java.io.FilterOutputStream {
        NoCloseStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws java.io.IOException {
            // Flushes instead of closing; the ZipOutputStream is closed by its own try block.
            flush();
        }
    }
}
