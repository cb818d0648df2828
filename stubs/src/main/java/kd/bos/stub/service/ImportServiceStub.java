// Stand-in for the host platform (not the real kd.bos API): the standard Excel import. startImport(pageId, logId)
// reads the import page's parameters (Url of the sheet in the temp-file cache, BillFormId, dataimporttype
// new | override | overridenew, keyfields such as ",number"), reads the first sheet - field keys on row 3, fill
// rules on row 4 ("*" = required), data from row 5; a dotted key such as "org.number" finds the base data by that
// property - saves each row into the entity (new: always added; override: only existing rows matched on the key
// fields; overridenew: matched rows updated, others added) and writes total, success, failed and the row errors
// to the import log (bos_importlog, status 2 = finished, 3 = aborted with the reason as message). Entries are not
// imported.
package kd.bos.stub.service;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ImportServiceStub {
    private static final String LOG_ENTITY = "bos_importlog";

    public void startImport(String pageId, String logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(logId), LOG_ENTITY);
        log.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[]{log});
        List<String> errors = new ArrayList<>();
        try {
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (view == null) {
                throw new IllegalStateException("引入页面不存在：" + pageId);
            }
            FormShowParameter param = view.getFormShowParameter();
            String formId = (String) param.getCustomParam("BillFormId");
            log.set("billformid", formId);
            String importType = text(param.getCustomParam("dataimporttype"));
            List<String> keyFields = Arrays.stream(text(param.getCustomParam("keyfields")).split(","))
                    .map(String::trim).filter(k -> !k.isEmpty()).collect(Collectors.toList());
            int total;
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .getInputStream(text(param.getCustomParam("Url")));
                 Workbook workbook = new XSSFWorkbook(in)) {
                total = importSheet(workbook.getSheetAt(0), EntityMetadataCache.getDataEntityType(formId),
                        importType.isEmpty() ? "new" : importType, keyFields, errors);
            }
            log.set("total", total);
            log.set("failed", errors.size());
            log.set("success", total - errors.size());
            log.set("message", String.join("\n", errors));
            log.set("status", "2");
        } catch (Exception e) {
            log.set("message", "引入中止：" + e.getMessage());
            log.set("status", "3");
        }
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Imports the data rows; answers how many there were, adding one error per failed row. */
    private static int importSheet(Sheet sheet, MainEntityType type, String importType, List<String> keyFields,
                                   List<String> errors) {
        Row keyRow = sheet.getRow(2);
        Row ruleRow = sheet.getRow(3);
        if (keyRow == null) {
            throw new IllegalArgumentException("第3行没有字段标识");
        }
        DataFormatter formatter = new DataFormatter();
        Map<Integer, String> columns = new LinkedHashMap<>();
        for (Cell cell : keyRow) {
            String key = formatter.formatCellValue(cell).trim();
            if (!key.isEmpty()) {
                String field = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
                if (type.getProperties().get(field) == null) {
                    throw new IllegalArgumentException("“" + type.getName() + "”没有字段“" + field + "”");
                }
                columns.put(cell.getColumnIndex(), key);
            }
        }
        int total = 0;
        for (int r = 4; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> column : columns.entrySet()) {
                Object value = row == null ? null : cellValue(row.getCell(column.getKey()), formatter);
                if (value != null) {
                    values.put(column.getValue(), value);
                }
            }
            if (values.isEmpty()) {
                continue;
            }
            total++;
            try {
                for (Map.Entry<Integer, String> column : columns.entrySet()) {
                    String rule = ruleRow == null ? "" : formatter.formatCellValue(ruleRow.getCell(column.getKey()));
                    if (rule.startsWith("*") && !values.containsKey(column.getValue())) {
                        throw new IllegalArgumentException("“" + column.getValue() + "”必填");
                    }
                }
                saveRow(type, importType, keyFields, values);
            } catch (RuntimeException e) {
                errors.add("第" + (r + 1) + "行：" + e.getMessage());
            }
        }
        return total;
    }

    private static void saveRow(MainEntityType type, String importType, List<String> keyFields, Map<String, Object> values) {
        DynamicObject target = null;
        if (!"new".equals(importType)) {
            List<QFilter> filters = new ArrayList<>();
            for (String keyField : keyFields) {
                String column = values.keySet().stream().filter(k -> k.equals(keyField) || k.startsWith(keyField + "."))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("关键字段“" + keyField + "”没有值"));
                filters.add(new QFilter(column, "=", values.get(column)));
            }
            if (filters.isEmpty()) {
                throw new IllegalArgumentException("没有关键字段");
            }
            DynamicObject[] found = BusinessDataServiceHelper.load(type.getName(), "id", filters.toArray(new QFilter[0]));
            if (found.length > 1) {
                throw new IllegalArgumentException("按关键字段找到多条数据");
            }
            if (found.length == 0 && "override".equals(importType)) {
                throw new IllegalArgumentException("数据不存在，不能覆盖");
            }
            target = found.length == 1 ? found[0] : null;
        }
        Map<String, Object> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            String key = value.getKey();
            String field = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            IDataEntityProperty property = type.getProperties().get(field);
            if (property instanceof BasedataProp) {
                String by = key.contains(".") ? key.substring(key.indexOf('.') + 1) : "number";
                DynamicObject[] refs = BusinessDataServiceHelper.load(((BasedataProp) property).getBaseEntityId(), "id",
                        new QFilter[]{new QFilter(by, "=", value.getValue())});
                if (refs.length == 0) {
                    throw new IllegalArgumentException("“" + key + "”的值“" + value.getValue() + "”不存在");
                }
                resolved.put(field, refs[0]);
            } else if (property instanceof FieldProp && !key.contains(".")) {
                resolved.put(field, value.getValue());
            } else {
                throw new IllegalArgumentException("不支持引入字段“" + key + "”");
            }
        }
        if (target == null) {
            target = BusinessDataServiceHelper.newDynamicObject(type.getName());
        }
        for (Map.Entry<String, Object> value : resolved.entrySet()) {
            target.set(value.getKey(), value.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{target});
    }

    private static Object cellValue(Cell cell, DataFormatter formatter) {
        if (cell == null) {
            return null;
        }
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (cellType) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                BigDecimal number = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
                return number.scale() <= 0 ? (Object) number.toBigInteger().toString() : number;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                String text = formatter.formatCellValue(cell).trim();
                return text.isEmpty() ? null : text;
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
