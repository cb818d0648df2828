/*
 * Each test zips conversion-rule JSON into the temporary folder and builds an install_way 3
 * configuration naming a plugin in its long, short or Ct form. It installs the package, then
 * queries the rule-list entities by number to see what was stored. The permission-refusal property
 * is cleared after every test, so one that sets it cannot refuse the others.
 */
package kd.imsc.cc.business.install.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * Conversion-rule sub-packages, driven as DataPackageInstallerProxy does: the plugin name of an older
 * package is adapted, the handler made by class name, the file checked, then installed.
 */
class BotpInstallTest {

    @TempDir
    Path dir;

    @AfterEach
    void allowAll() {
        System.clearProperty("stub.permission.refuse");
    }

    private SubDataConfigureInfo config(String plugin, String formId, String fileName) {
        // The configuration is parsed from JSON as a package would carry it. Only the folder is
        // set afterwards, so filename resolves inside the temporary folder.
        SubDataConfigureInfo info = JSON.parseObject("{\"install_way\":3,\"filename\":\"" + fileName + "\",\"plugin\":\""
                + plugin + "\",\"install_info\":{\"formId\":\"" + formId + "\"}}", SubDataConfigureInfo.class);
        info.setFileDirectory(dir.toString());
        return info;
    }

    /**
     * Entries are named rule0.json, rule1.json and so on by position, and each content string is
     * written as given.
     */
    private void zip(String fileName, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir.toFile(), fileName)))) {
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry("rule" + i + ".json"));
                out.write(entries[i].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String rule(String number) {
        // Source and target are both test_crbill, the formId that the BOTPImpl configurations use.
        return "{\"number\":\"" + number + "\",\"name\":\"规则" + number + "\",\"source\":\"test_crbill\",\"target\":\"test_crbill\"}";
    }

    private SubDataInstallResult install(SubDataConfigureInfo info, boolean check) {
        // The plugin name is adapted before the lookup so that older long names and short names
        // reach a handler class; the factory then looks the handler up by the adapted name.
        info.setPlugin(PluginAdapterHelper.pluginAdapter(info.getPlugin()));
        ISubPackageHandler handler = SubDataPackageDispatchFactory.getSubDataPackageWithClassName(info.getPlugin());
        // Tests pass false when the file is meant to be missing, because the check would reject it
        // before installPacket ran.
        if (check) {
            assertTrue(handler.checkSubDataPackageFile(info).isSuccess());
        }
        return handler.installPacket(info, info.getInstallInfo());
    }

    private static List<String> stored(String entity, String... numbers) {
        // Only the given numbers are fetched, and the list is sorted so the assertions do not
        // depend on query order.
        return QueryServiceHelper.query(entity, "number", new QFilter[]{new QFilter("number", "in", numbers)})
                .stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void ruleZipOfOlderPackageIsInstalledForBillForm() throws Exception {
        // The second entry wraps its rule in a JSON array. Both shapes are stored, while the
        // result's total stays 1 for the whole zip.
        zip("rules.zip", rule("CR-A1"), "[" + rule("CR-A2") + "]");
        SubDataInstallResult result = install(config("kd.imsc.iprm.install.plugin.BOTPImpl", "test_crbill", "rules.zip"), true);
        assertTrue(result.isSuccess(), result.getReport());
        assertEquals(1, result.getTotal());
        assertEquals(0, result.getFailed());
        assertEquals(java.util.Arrays.asList("CR-A1", "CR-A2"), stored("botp_crlist", "CR-A1", "CR-A2"));
    }

    @Test
    void ctRuleListGoesThroughItsOwnUtility() throws Exception {
        zip("ct.zip", rule("CR-B1"), rule("CR-B2"));
        SubDataInstallResult result = install(config("CtBotpImpl", "ct_botp_crlist", "ct.zip"), true);
        assertTrue(result.isSuccess(), result.getReport());
        assertEquals(java.util.Arrays.asList("CR-B1", "CR-B2"), stored("ct_botp_crlist", "CR-B1", "CR-B2"));
        // The Ct handler stores into ct_botp_crlist and leaves botp_crlist untouched.
        assertTrue(stored("botp_crlist", "CR-B1", "CR-B2").isEmpty());
    }

    @Test
    void fileWithoutRuleFailsWithTheUtilitysError() throws Exception {
        // An entry with a name but no number, source or target; the failure message comes from the
        // rule utility.
        zip("empty.zip", "{\"name\":\"not a rule\"}");
        SubDataInstallResult result = install(config("BOTPImpl", "test_crbill", "empty.zip"), true);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getTotal());
        assertEquals(1, result.getFailed());
        assertTrue(result.getReport().contains("文件中没有转换规则"), result.getReport());
    }

    @Test
    void missingFileReportsTheFormId() {
        // gone.zip is never written, so the install counts one failure and the report names the
        // formId.
        SubDataInstallResult result = install(config("BOTPImpl", "test_crbill", "gone.zip"), false);
        assertEquals(1, result.getFailed());
        assertTrue(result.getReport().contains("“test_crbill”文件导入失败"), result.getReport());
    }

    @Test
    void refusedPermissionStoresNothing() throws Exception {
        // Set before the install: the value after the colon appears in the report, and nothing is
        // stored.
        System.setProperty("stub.permission.refuse", "test_crbill:4715a0df000000ac");
        zip("refused.zip", rule("CR-C1"));
        SubDataInstallResult result = install(config("BOTPImpl", "test_crbill", "refused.zip"), true);
        assertFalse(result.isSuccess());
        assertTrue(result.getReport().contains("4715a0df000000ac"), result.getReport());
        assertTrue(stored("botp_crlist", "CR-C1").isEmpty());
    }
}
