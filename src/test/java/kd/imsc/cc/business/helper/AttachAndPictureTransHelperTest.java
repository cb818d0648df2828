/*
 * Checks that attachment and picture content packed next to data files comes back on installed
 * rows. Each test writes a zip into a temporary directory and runs the chosen handler through
 * install(), which checks the file, applies a data modify with no replacement and installs. The
 * test then reads rows, bd_attachment records and stored file bytes back. The JSON case expects
 * attachment fields, entry-level attachment fields, the attachment panel and a picture field to be
 * restored. The Excel case expects a _attach.json without entityType to cost only a message.
 */
package kd.imsc.cc.business.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.enums.InstallWay;

/**
 * Zip sub-packages carrying attach/ files and _attach.json files, installed through the JSON and Excel handlers as
 * the install pipeline runs them (check, data modify, install); the rows, attachments and file services are read back.
 */
class AttachAndPictureTransHelperTest {

    /**
     * Entity named in both the data file and the _attach.json, and used to load installed rows and
     * to filter bd_attachment.
     */
    private static final String BILL = "test_attach_bill";

    /**
     * JUnit gives each test a fresh directory; zip() writes into it and install() configures it as
     * the file directory.
     */
    @TempDir
    Path dir;

    private static byte[] bytes(String text) {
        // Lets JSON be written with ' in place of ", so any apostrophe in the text also becomes a
        // quote; UTF-8 keeps names such as 一 intact.
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Always writes dir/pack.zip, the file name install() configures, with entries in the map's
     * iteration order.
     */
    private void zip(Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.resolve("pack.zip").toFile()))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    /**
     * Runs the three pipeline steps in order; a failed check stops the test before anything is
     * modified or installed.
     */
    private SubDataInstallResult install(InstallWay way, String installInfo) {
        SubDataConfigureInfo config = JSON.parseObject(new String(bytes("{'filename':'pack.zip','install_info':" + installInfo + "}"),
                StandardCharsets.UTF_8), SubDataConfigureInfo.class);
        config.setFileDirectory(dir.toString());
        ISubPackageHandler handler = SubDataPackageDispatchFactory.getSubDataPackageWithInstallWay(way);
        assertTrue(handler.checkSubDataPackageFile(config).isSuccess());
        // Carries no replace map, so this step has no replacement to apply.
        handler.subPackageDataModify(config, new DataPackageModifyResult(true, false));
        return handler.installPacket(config, config.getInstallInfo());
    }

    private static byte[] stored(FileService service, String path) throws IOException {
        try (InputStream in = service.getInputStream(path)) {
            return IOUtils.toByteArray(in);
        }
    }

    /** The one attachment an attachment field points at. */
    private static DynamicObject attachment(DynamicObjectCollection field) {
        assertEquals(1, field.size());
        // The field entry holds only the attachment's id under fbasedataid_id; the name and url
        // come from loading bd_attachment by that id.
        return BusinessDataServiceHelper.loadSingle(field.get(0).get("fbasedataid_id"), "bd_attachment");
    }

    @Test
    void jsonZipRestoresAttachmentFieldsPanelAndPictureOnTheInstalledRow() throws Exception {
        // Nine arbitrary bytes, Base64-encoded into allPictureMap below and compared byte for byte
        // with what the image service stores.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 7};
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Record 8801 has a picture path and one entry line; 8802 has neither and gets no
        // attachment content, which the last assertion relies on.
        entries.put("bill.json", bytes("{'entityType':'" + BILL + "','8801':{'data':{'number':'AT-1','name':'一',"
                + "'pic':'/t0/a0/20200101/cc/p.png','lines':[{'memo':'m'}]}},'8802':{'data':{'number':'AT-2','name':'二'}}}"));
        // A directory entry with no bytes; the files under it are named by the fileContent values
        // in the attach JSON.
        entries.put("attach/", new byte[0]);
        entries.put("attach/c1", bytes("panel and line file"));
        entries.put("attach/c2", bytes("field file"));
        // attContent is keyed by record id, then by attachment kind: attap holds the panel and
        // attfield the fields, including the entry-level linefiles. c1 backs both the panel and
        // the line file.
        entries.put("bill_attach.json", bytes("{'entityType':'" + BILL + "','attContent':{'8801':{"
                + "'attap':{'attachmentpanel':[{'name':'p.txt','fileContent':'c1'}]},"
                + "'attfield':{'files':[{'name':'f.txt','fileContent':'c2'}],'linefiles':[{'name':'l.txt','fileContent':'c1'}]}}},"
                + "'allPictureMap':{'8801':{'pic':'" + Base64.getEncoder().encodeToString(png) + "'}}}"));
        zip(entries);
        // Installs as new rows keyed on number; the key list keeps its leading comma.
        SubDataInstallResult result = install(InstallWay.JSON,
                "{'formId':'" + BILL + "','dataimporttype':'new','keyfields':',number','compare_key':1}");
        // Success alone is not enough: any message, such as a missing-entityType notice, also
        // fails the test.
        assertTrue(result.isSuccess() && result.getMsg().length() == 0, result.getReport());

        FileService files = FileServiceFactory.getAttachmentFileService();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(8801L, BILL);
        DynamicObject field = attachment(row.getDynamicObjectCollection("files"));
        assertEquals("f.txt", field.getString("name"));
        assertArrayEquals(bytes("field file"), stored(files, field.getString("url")));
        DynamicObject line = attachment(row.getDynamicObjectCollection("lines").get(0).getDynamicObjectCollection("linefiles"));
        assertArrayEquals(bytes("panel and line file"), stored(files, line.getString("url")));
        // Panel attachments are found by entity, record id as text and the panel key rather than
        // through a field.
        DynamicObject panel = BusinessDataServiceHelper.loadSingle("bd_attachment", new QFilter[] {
            new QFilter("entitynum", "=", BILL), new QFilter("interid", "=", "8801"), new QFilter("attkey", "=", "attachmentpanel")});
        assertNotNull(panel);
        assertEquals("p.txt", panel.getString("name"));
        assertArrayEquals(bytes("panel and line file"), stored(files, panel.getString("url")));

        RequestContext context = RequestContext.get();
        // The packed path is not kept: the test expects it rebuilt as /tenant/account/today's
        // yyyyMMdd date/cc/p.png, keeping only the trailing cc/p.png.
        String picture = String.join("/", "", context.getTenantId(), context.getAccountId(),
                new SimpleDateFormat("yyyyMMdd").format(new Date()), "cc", "p.png");
        assertEquals(picture, row.getString("pic"));
        assertArrayEquals(png, stored(FileServiceFactory.getImageFileService(), picture));
        // Record 8802 had no attContent entry, so its files field stays empty.
        assertTrue(BusinessDataServiceHelper.loadSingle(8802L, BILL).getDynamicObjectCollection("files").isEmpty());
    }

    @Test
    void excelZipAttachFileWithoutEntityTypeOnlyAddsAMessage() throws Exception {
        // Builds the workbook in memory: sheet rows 3 to 5 hold the key number, the fill rule *编码
        // and one data row.
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("测试物料");
            String[] column = {"number", "*编码", "AT-X1"};
            for (int r = 0; r < column.length; r++) {
                sheet.createRow(r + 2).createCell(0).setCellValue(column[r]);
            }
            wb.write(xlsx);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("m.xlsx", xlsx.toByteArray());
        entries.put("attach/c1", bytes("file"));
        entries.put("m_attach.json", bytes("{'attContent':{'1':{'attap':{'attachmentpanel':[{'name':'a','fileContent':'c1'}]}}}}"));
        zip(entries);
        SubDataInstallResult result = install(InstallWay.EXCEL, "{'formId':'test_material','pagetype':'excel','dataimporttype':'new'}");
        // The missing entityType must not fail the install; it only shows up in the messages, and
        // the row is still saved.
        assertTrue(result.isSuccess(), result.getReport());
        assertTrue(result.getMsg().toString().contains("文件m_attach.json中没有获取到实体类型entityType"), result.getReport());
        assertNotNull(BusinessDataServiceHelper.loadSingle("test_material", new QFilter[] {new QFilter("number", "=", "AT-X1")}));
    }
}
