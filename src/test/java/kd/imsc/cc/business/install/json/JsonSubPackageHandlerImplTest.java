/*
 * Drives JsonSubPackageHandlerImpl against JSON sub-package files written into a per-test
 * temporary folder. The string builders produce single-quoted records of the test_json_material
 * entity, the install helper runs the handler on them, and each test reads the stored rows back by
 * number or pk. Unit and organisation rows are saved once before all tests, and the basedata
 * references inside the records must resolve to them. The tests cover import types new and
 * overridenew, reference lookup by number or by pk, per-record versus per-batch failure, the
 * pre-install check, and zip packages whose file counts add up.
 */
package kd.imsc.cc.business.install.json;

import static kd.imsc.cc.business.install.json.JsonInstallSupport.byNumber;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.config;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.install;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.q;
import static kd.imsc.cc.business.install.json.JsonInstallSupport.saveRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

class JsonSubPackageHandlerImplTest {

    /**
     * Used both as the file's entityType and as the install info's formId, so the handler saves
     * the records into the same entity it was configured for.
     */
    private static final String MATERIAL = "test_json_material";

    /**
     * JUnit gives each test method its own folder, so file names such as m.json can repeat across
     * tests without clashing.
     */
    @TempDir
    Path dir;

    /**
     * JUnit makes a new test instance per method by default, so each test works with a fresh
     * handler.
     */
    private final JsonSubPackageHandlerImpl handler = new JsonSubPackageHandlerImpl();

    /**
     * Runs once before any test. The pks 501, 502 and 700001 and the numbers U1, U2 and ORG-A are
     * what the records' references must resolve to; for example, unit pk 502 is expected to come
     * back as number U2.
     */
    @BeforeAll
    static void referencedData() {
        saveRow("test_json_unit", 501L, "U1");
        saveRow("test_json_unit", 502L, "U2");
        saveRow("bos_org", 700001L, "ORG-A");
    }

    /** A material record whose unit is given by a pk unknown here and the unit's number. */
    private static String material(long id, String number, String name, String unit) {
        // unit_id 99501 and the content pks '1' and '2' match no saved unit, so with compare_key 1
        // the unit and both units rows can only be found through their numbers. A single reference
        // is written as [entity, number field, pk, number], and a multi-valued one as a list of
        // [pk, number] pairs. qty is given as the string '5' and is read back as the int 5.
        return "'" + id + "':{'data':{'number':'" + number + "','name':'" + name + "','qty':'5','unit_id':99501,"
                + "'lines':[{'remark':'r1'},{'remark':'r2'}]},'bd':{'unit':['test_json_unit','number',99501,'" + unit + "'],"
                + "'units':{'type':'test_json_unit','numberField':'number','content':[['1','U1'],['2','U2']]}}}";
    }

    private static String file(String entity, String... records) {
        // Puts entityType first and joins the id-keyed records with commas into one JSON object.
        return "{'entityType':'" + entity + "'," + String.join(",", records) + "}";
    }

    /**
     * compare_key 1 makes references match by number, as the tests with unknown pks show.
     * keyfields is passed exactly as given, e.g. ',number'.
     */
    private static String info(String importType, String keyFields) {
        return "{'formId':'" + MATERIAL + "','dataimporttype':'" + importType + "','keyfields':'" + keyFields + "','compare_key':1}";
    }

    @Test
    void installsNewRecordsThenOverridesThemByKeyFields() throws Exception {
        // Three records with distinct numbers under import type new. All three are counted, and M1
        // keeps the pk 9001 taken from its record key.
        SubDataInstallResult first = install(handler, dir, "m.json", file(MATERIAL, material(9001, "M1", "Bolt", "U1"),
                material(9002, "M2", "Nut", "U2"), material(9003, "M3", "Pin", "U1")), info("new", ",number"), 0);
        assertTrue(first.isSuccess(), first.getReport());
        assertEquals(3, first.getTotal());
        DynamicObject bolt = byNumber(MATERIAL, "M1");
        assertEquals(9001L, bolt.getPkValue());
        assertEquals(5, bolt.getInt("qty"));
        assertEquals("U1", bolt.getString("unit.number"));
        assertEquals(2, bolt.getDynamicObjectCollection("units").size());
        assertEquals("U2", bolt.getDynamicObjectCollection("units").get(1).getString("fbasedataid.number"));
        assertEquals("r2", bolt.getDynamicObjectCollection("lines").get(1).getString("remark"));

        // The same numbers arrive with new pks 9101 to 9103. Under overridenew with key field
        // number, the existing rows are updated in place: M1 stays pk 9001, takes the new name and
        // unit U2, and no row with pk 9101 is created.
        SubDataInstallResult second = install(handler, dir, "m2.json", file(MATERIAL, material(9101, "M1", "Bolt2", "U2"),
                material(9102, "M2", "Nut2", "U2"), material(9103, "M3", "Pin2", "U2")), info("overridenew", ",number"), 0);
        assertTrue(second.isSuccess(), second.getReport());
        bolt = byNumber(MATERIAL, "M1");
        assertEquals(9001L, bolt.getPkValue());
        assertEquals("Bolt2", bolt.getString("name"));
        assertEquals("U2", bolt.getString("unit.number"));
        assertNull(BusinessDataServiceHelper.loadSingle(9101L, MATERIAL));
    }

    @Test
    void unknownBasedataNumberFailsTheBatchAndIsNamedByKeyFields() throws Exception {
        // M4 is valid, while M5 refers to the unit number NOPE, which does not exist; both records
        // sit in one batch.
        SubDataInstallResult result = install(handler, dir, "bad.json", file(MATERIAL, material(9201, "M4", "Good", "U1"),
                material(9202, "M5", "Bad", "NOPE")), info("new", ",number"), 0);
        assertFalse(result.isSuccess());
        // The report identifies the failing record by its key field value M5 and names the field,
        // the referenced entity and the missing number.
        assertTrue(result.getReport().contains("编码【M5】字段“单位”引用的“测试单位”中没有编码为“NOPE”的数据。"), result.getReport());
        assertNull(byNumber(MATERIAL, "M4"), "the batch holding the bad record is rolled back");
        assertEquals(2, result.getFailed(), "the rolled-back record counts as failed");
    }

    @Test
    void compareKeyZeroFindsReferencesByPkNotByNumber() throws Exception {
        // Unit pk 502 and units pk 501 both carry the number NOPE, which exists nowhere, so
        // success proves the lookup used the pks: 502 gives U2 and 501 gives U1.
        String record = "'9251':{'data':{'number':'P1','name':'ByPk'},'bd':{'unit':['test_json_unit','number',502,'NOPE'],"
                + "'units':{'type':'test_json_unit','numberField':'number','content':[[501,'NOPE']]}}}";
        SubDataInstallResult result = install(handler, dir, "pk.json", file(MATERIAL, record),
                info("new", ",number").replace("'compare_key':1", "'compare_key':0"), 0);
        assertTrue(result.isSuccess(), result.getReport());
        DynamicObject row = byNumber(MATERIAL, "P1");
        assertEquals("U2", row.getString("unit.number"));
        assertEquals("U1", row.getDynamicObjectCollection("units").get(0).getString("fbasedataid.number"));
    }

    private static String accountType(long id, String number, String org) {
        // createorg refers to bos_org by number. The pk 1 is not a saved row, so ORG-A resolves to
        // pk 700001 and ORG-X finds nothing.
        return "'" + id + "':{'data':{'number':'" + number + "','name':'" + number + "'},'bd':{'createorg':['bos_org','number',1,'" + org + "']}}";
    }

    @Test
    void accountTypeRecordsAreKeptOneByOneOnlyInResumeMode() throws Exception {
        String accountInfo = "{'formId':'bd_accounttype','dataimporttype':'new','keyfields':',number','compare_key':1}";
        // Final argument 0: AT2's unknown organisation fails that record alone, while AT1 and AT3
        // from the same file are stored, and all three count in the total.
        SubDataInstallResult resume = install(handler, dir, "at.json", file("bd_accounttype", accountType(9301, "AT1", "ORG-A"),
                accountType(9302, "AT2", "ORG-X"), accountType(9303, "AT3", "ORG-A")), accountInfo, 0);
        assertEquals(3, resume.getTotal());
        assertTrue(resume.getReport().contains("编码【AT2】"), resume.getReport());
        assertEquals("ORG-A", byNumber("bd_accounttype", "AT1").getString("createorg.number"));
        assertEquals(700001L, byNumber("bd_accounttype", "AT3").get("createorg_id"));
        assertNull(byNumber("bd_accounttype", "AT2"));

        // Same file shape with final argument 1: the single bad record AT12 keeps both good
        // records, AT11 and AT13, out of the entity.
        SubDataInstallResult rollback = install(handler, dir, "at2.json", file("bd_accounttype", accountType(9311, "AT11", "ORG-A"),
                accountType(9312, "AT12", "ORG-X"), accountType(9313, "AT13", "ORG-A")), accountInfo, 1);
        assertFalse(rollback.isSuccess());
        assertNull(byNumber("bd_accounttype", "AT11"));
        assertNull(byNumber("bd_accounttype", "AT13"));
    }

    @Test
    void refusesFilesWithoutEntityTypeOrNotJson() throws Exception {
        // A JSON object without entityType yields an error result whose message names the missing
        // key.
        SubDataInstallResult noType = install(handler, dir, "t.json", "{'1':{'data':{'number':'X'}}}", info("new", ""), 0);
        assertTrue(noType.isError());
        assertTrue(noType.getMsg().toString().contains("entityType"));
        // Unparseable content yields a message that names the file n.json.
        SubDataInstallResult notJson = install(handler, dir, "n.json", "not json at all", info("new", ""), 0);
        assertTrue(notJson.getMsg().toString().contains("文件“n.json”转换JSON异常。"), notJson.getReport());
    }

    @Test
    void checkRefusesIncompleteConfigurations() throws Exception {
        // d.txt and d.json both exist with content {}, so the .txt case fails on its format rather
        // than on absence, and the last case fails only on its compare_key value.
        Files.write(dir.resolve("d.txt"), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("d.json"), "{}".getBytes(StandardCharsets.UTF_8));
        String ok = info("new", "");
        SubDataConfigureInfo missingFolder = config(dir.resolve("nowhere"), "d.json", ok, 0);
        // configs[i] is paired with messages[i]: no file name, a folder that does not exist, a
        // missing file, a non-JSON extension, and compare_key -1.
        SubDataConfigureInfo[] configs = {config(dir, null, ok, 0), missingFolder, config(dir, "absent.json", ok, 0),
            config(dir, "d.txt", ok, 0), config(dir, "d.json", ok.replace("'compare_key':1", "'compare_key':-1"), 0)};
        String[] messages = {"子包的文件名为空。", "存放路径为空或不存在", "文件不存在", "只允许JSON格式", "未说明对象序列化时基础资料如何配置"};
        for (int i = 0; i < configs.length; i++) {
            String error = handler.checkSubDataPackageFile(configs[i]).getErrorMsg();
            // On failure the message shows the index together with the actual error, so a
            // misordered pair is easy to spot.
            assertTrue(error != null && error.contains(messages[i]), Arrays.asList(i, error).toString());
        }
    }

    @Test
    void zipAddsUpTheCountsOfItsFiles() throws Exception {
        // Two entries in one zip: a.json with two valid records, and b.json with one record whose
        // unit number NOPE is unknown.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("pack.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("a.json"));
            zip.write(q(file(MATERIAL, material(9401, "Z1", "A", "U1"), material(9402, "Z2", "B", "U1"))).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("b.json"));
            zip.write(q(file(MATERIAL, material(9403, "Z3", "C", "NOPE"))).getBytes(StandardCharsets.UTF_8));
        }
        SubDataConfigureInfo config = config(dir, "pack.zip", info("new", ",number"), 0);
        assertTrue(handler.checkSubDataPackageFile(config).isSuccess());
        // Calls installPacket directly once the check accepts the zip. The counts in the result's
        // param map are summed over both entries: 2 successes from a.json and 1 failure from
        // b.json. a.json's records stay stored even though b.json fails.
        SubDataInstallResult result = handler.installPacket(config, config.getInstallInfo());
        assertEquals(2, result.getParam().get("successCount"));
        assertEquals(1, result.getParam().get("failedCount"));
        assertEquals("A", byNumber(MATERIAL, "Z1").getString("name"));
    }
}
