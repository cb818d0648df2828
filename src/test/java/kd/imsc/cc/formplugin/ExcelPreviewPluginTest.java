/*
 * Tests the xlsx preview form cc_excelpreview, opened through the "previewfile" operation of the
 * load-package page built by LoadPackagePluginTest.open. The first test checks that the grid rows
 * copy the sheet's cells. It also checks that only the columns in use stay visible, and that
 * closing the preview deletes the extracted files, whose path the preview keeps in its page cache.
 * The second test checks that no preview opens without a selected row, that a non-xlsx row is
 * refused with an error, and that an encrypted package gets a tip.
 */
package kd.imsc.cc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.bill.BillView;

/**
 * The xlsx preview opened from the load-package page's "previewfile" link on the example package.
 */
class ExcelPreviewPluginTest {

    /**
     * Reuses the load-package setup, which saves the two organisations and uploads the example
     * package the preview reads.
     */
    @BeforeAll
    static void setUp() throws IOException {
        LoadPackagePluginTest.setUp();
    }

    @Test
    void showsTheHeaderAndDataRowsHidesUnusedColumnsAndRemovesTheFilesOnClose() {
        // A number of its own keeps this page's install counts apart from the other tests; true,
        // false opens the local tab of an unencrypted package.
        BillView load = LoadPackagePluginTest.open("LP-P1", true, false);
        // Row 1 is org.xlsx, because open lists the json entry first and the xlsx second.
        load.rowClick("entryentity", 1);
        load.invokeOperation("previewfile");
        BillView preview = load.getChildren().get(0);
        assertEquals("cc_excelpreview", preview.getFormId());
        DynamicObjectCollection rows = preview.getModel().getEntryEntity("entryentity");
        // The first column is read down the sheet: the header rows first, then the two data rows
        // LP-BJ and LP-SH, so index 5 is the LP-SH row.
        assertEquals(Arrays.asList("组织", "带*的列必填", "number", "*编码", "LP-BJ", "LP-SH"),
                Arrays.asList(rows.stream().map(r -> r.getString("textfield0")).toArray()));
        assertEquals("上海分公司", rows.get(5).getString("textfield1"));
        assertTrue(preview.isVisible("textfield1"));
        // Columns after the last one used are hidden, up to textfield149.
        assertFalse(preview.isVisible("textfield2"));
        assertFalse(preview.isVisible("textfield149"));

        // The page cache holds the path as a JSON string, so it is parsed back to a plain String
        // before use.
        File sheet = new File(JSON.parseObject(preview.getPageCache().get("catch_key_preview_file_path"), String.class));
        assertTrue(sheet.isFile());
        preview.close();
        // Closing removes the folder two levels above the sheet, not only the sheet file.
        assertFalse(sheet.getParentFile().getParentFile().exists());
    }

    @Test
    void onlyAnUnencryptedXlsxOfAClickedRowIsPreviewed() {
        BillView load = LoadPackagePluginTest.open("LP-P2", true, false);
        // The first previewfile comes before any row is clicked and must give the no-selection
        // error; the second, on row 0 (accounttype.json), must give the xlsx-only error.
        load.invokeOperation("previewfile");
        load.rowClick("entryentity", 0);
        load.invokeOperation("previewfile");
        // The encrypted flag is set only on the json entry, yet previewing row 1, the xlsx, is
        // still expected to give the encryption tip.
        BillView encrypted = LoadPackagePluginTest.open("LP-P3", true, true);
        encrypted.rowClick("entryentity", 1);
        encrypted.invokeOperation("previewfile");

        assertEquals(Arrays.asList("error: 未选中行", "error: 仅支持预览xlsx格式的Excel文件。"), load.getNotifications());
        assertEquals(Collections.singletonList("tip: 内容包数据加密，无法预览。"), encrypted.getNotifications());
        // None of the three refused previews may open a child form.
        assertTrue(load.getChildren().isEmpty() && encrypted.getChildren().isEmpty());
    }
}
