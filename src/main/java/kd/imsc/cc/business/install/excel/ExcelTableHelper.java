/*
 * Writes a copy of a workbook while an ExcelSheetHandler rewrites its first sheet, and leaves the
 * source file unchanged.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 和Excel文件相关的工具类
 */
public class ExcelTableHelper {
    private final static Log logger = LogFactory.getLog(ExcelTableHelper.class);

    private ExcelTableHelper() {
        // 防止构造
        throw new IllegalStateException("Utility class");
    }

    /**
     *
     * @param inputFile 输入Excel文件
     * @param sheetHandler Excel sheet页处理器
     * @return 修改后写入的新文件
     */
    public static File readExcelDataByModify(File inputFile,ExcelSheetHandler sheetHandler) throws IOException {
        XSSFSheet sheet;
        if (inputFile == null || !inputFile.exists()) {
            throw new IOException(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelTableHelper_0", "imsc-cc"));
        }
        if(sheetHandler == null) {
            throw new IOException(ResManager.loadKDString("Excel数据解析替换器异常。", "ExcelTableHelper_1", "imsc-cc"));
        }
        // The copy goes next to the source, named "new_" plus the source name. A leftover from an
        // earlier run is deleted first, including one left when a call failed after the output
        // file was opened.
        File newFile = new File(inputFile.getParentFile().getAbsolutePath() + File.separator + "new_" + inputFile.getName());
        if (newFile.exists()) {
            FileUtils.delete(newFile);
        }
        long fileSize = inputFile.length();
        // Files larger than 5 MB (5,242,880 bytes) are rejected.
        if (fileSize > 5 * 1024 * 1024) {
            throw new IOException(ResManager.loadKDString("只支持5M以内的Excel文件。", "ExcelTableHelper_2", "imsc-cc"));
        }

        // Read from a stream: a workbook opened on the file itself writes its changes back to that file on close,
        // and the source must stay as it was.
        try (
                InputStream in = Files.newInputStream(inputFile.toPath());
                XSSFWorkbook wb = new XSSFWorkbook(OPCPackage.open(in));
                FileOutputStream fos = new FileOutputStream(newFile)
            ){
            // Only the first sheet is processed. Its fixed layout puts the header at row index 2,
            // requirements at 3 and data from 4.
            sheet = wb.getSheetAt(0);
            XSSFRow row = sheet.getRow(2); //第三行是表头

            // init must run before the other handler calls, because they depend on the column
            // indexes it records.
            sheetHandler.init(row);

            XSSFRow requirementRow = sheet.getRow(3); //第四行是填报要求
            sheetHandler.handleMustField(requirementRow);

            //遍历行
            int rowNum = sheet.getLastRowNum();
            logger.info("开始数据检查替换{}行", rowNum);
            for (int i = 4; i <= rowNum; i++) {
                row = sheet.getRow(i);
                sheetHandler.modify(row);
            }
            logger.info("数据检查替换完成");
            //如果需要更改样式需要在写入前修改
            wb.write(fos);

        } catch (InvalidFormatException e) {
            // A format error is rethrown as an IOException that names the file, so callers handle
            // a single exception type.
            throw new IOException(String.format(ResManager.loadKDString("“%1$s”文件读取、写入异常。", "ExcelTableHelper_3", "imsc-cc"), inputFile.getAbsolutePath()), e);
        }

        return newFile;
    }
}
