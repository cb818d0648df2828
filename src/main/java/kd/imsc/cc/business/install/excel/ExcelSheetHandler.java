/*
 * Rewrites a sheet's rows from a map of replacement data, using the header row to decide which
 * columns change. init reads the header once and records two sets of columns: those whose header
 * equals a map key, or whose text before the first dot is one, and those that are
 * condition-required. modify then overwrites cells in each data row with values from the mapped
 * DynamicObject. handleMustField strips the first asterisk from the required columns of the
 * requirement row. Both index structures are built only by init, so init must run first; otherwise
 * the other two methods do nothing.
 */
package kd.imsc.cc.business.install.excel;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class ExcelSheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelSheetHandler.class);

    /**
     * Replacement data keyed by a whole header or by the part of a header before its first dot;
     * entries used by modify are maps holding new_data and fields.
     */
    private Map<String, Object> entryMap;
    private List<String> conditionMustFields;

    protected Map<String, Integer> colIndex;

    /**
     * A column is added once for each matching name in conditionMustFields, so a duplicated name
     * adds it twice.
     */
    protected List<Integer> conditionMustFieldIndex;

    public ExcelSheetHandler(Map<String, Object> entryMap, List<String> conditionMustFields) {
        this.entryMap = entryMap;
        this.conditionMustFields = conditionMustFields;
    }

    public void init(XSSFRow row) {
        // When both the map and the must-field list are empty, both index structures stay null.
        if(row == null || ((entryMap == null || entryMap.isEmpty()) && CollectionUtils.isEmpty(this.conditionMustFields)))  {
            return;
        }
        Iterator<Cell> cellIterator = row.cellIterator();
        if(cellIterator == null) {
            return;
        }
        if(entryMap != null && !entryMap.isEmpty()) {
            colIndex = new HashMap<>(entryMap.size());
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                String cellValue = cell.getStringCellValue();
                if(entryMap.containsKey(cellValue)) {
                    colIndex.put(cellValue, cell.getColumnIndex());
                }
                // A dotted header such as "material.number" is kept when "material" is a key, so
                // one map entry can drive several columns.
                int dotIndex = cellValue.indexOf('.');
                if(dotIndex >= 0) {
                    String key = cellValue.substring(0, dotIndex);
                    if(entryMap.containsKey(key)) {
                        colIndex.put(cellValue, cell.getColumnIndex());
                    }
                }
            }
        }
        // A fresh iterator is needed because the first pass used up the previous one; this pass
        // runs even when entryMap is empty.
        cellIterator = row.cellIterator();
        if(CollectionUtils.isNotEmpty(this.conditionMustFields)) {
            conditionMustFieldIndex = new ArrayList<>(conditionMustFields.size());
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                String fieldName = cell.getStringCellValue();
                if(fieldName.contains(".")) {
                    String[] fieldNameSplits = fieldName.split("\\.");
                    if(fieldNameSplits.length > 0) {
                        markModifyMustCol(cell.getColumnIndex(), fieldNameSplits[0]);
                    }
                }else {
                    markModifyMustCol(cell.getColumnIndex(), fieldName);
                }

            }
        }
    }

    public void modify(XSSFRow row) {
        if(row == null || entryMap == null || entryMap.isEmpty() || colIndex == null || colIndex.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Integer>> entrySet = colIndex.entrySet();
        for(Map.Entry<String, Integer> entry : entrySet) {
            String key = entry.getKey();
            Integer index = entry.getValue();
            Object value = entryMap.get(key);
            int dotIndex = key.indexOf('.');
            // The full header key is looked up first, then its prefix before the first dot; a
            // header that finds no Map either way is skipped.
            if(value == null || !(value instanceof Map)) {
                if(dotIndex < 0) {
                    continue;
                }
                String newKey = key.substring(0, dotIndex);
                value = entryMap.get(newKey);
                if(value == null || !(value instanceof Map)) {
                    continue;
                }
            }
            Map<String, Object> modifyObj = (Map<String, Object>) value;
            Object newDataObj = modifyObj.get("new_data");
            if(newDataObj == null || !(newDataObj instanceof DynamicObject)) {
                continue;
            }
            Object field = modifyObj.get("fields");
            if(field == null || !(field instanceof JSONArray)) {
                continue;
            }
            JSONArray fieldArray = (JSONArray) field;
            if(fieldArray.isEmpty()) {
                continue;
            }
            // The property read from new_data is the header text after the first dot, or the whole
            // header when it has no dot: "material.number" reads "number". Only the emptiness of
            // fields is checked, not whether it lists this property.
            String newField = key;
            if(dotIndex >=0) {
                newField = key.substring(dotIndex+1);
            }
            DynamicObject newDyObj = (DynamicObject) newDataObj;
            // A property without a value leaves the column untouched.
            if (newDyObj.get(newField) == null) {
                continue;
            }
            String newValue = newDyObj.get(newField).toString();
            // Only an existing cell is replaced, so an absent cell stays absent; removing and
            // recreating the cell makes it string-typed whatever its old type was.
            XSSFCell oldCell = row.getCell(index);
            if(oldCell == null) {
                continue;
            }
            row.removeCell(oldCell);
            XSSFCell cell = row.createCell(index, CellType.STRING);
            cell.setCellValue(newValue);
        }
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive.
     */
    private void markModifyMustCol(int colIndex, String colFieldName) {
        for (String conditionMustField : conditionMustFields) {
            if (colFieldName.equals(conditionMustField)) {
                conditionMustFieldIndex.add(colIndex);
            }
        }
    }


    /**
     * Applies to one row: each non-blank cell in a condition-required column loses its first
     * asterisk, so "*code" becomes "code".
     */
    public void handleMustField(XSSFRow curRow) {
        if(curRow == null){
            return;
        }
        Iterator<Cell> cellIterator = curRow.cellIterator();
        if(cellIterator == null || conditionMustFieldIndex == null) {
            return;
        }
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            if(conditionMustFieldIndex.contains(cell.getColumnIndex())) {
                if (cell != null && StringUtils.isNotBlank(cell.getStringCellValue())){
                    String cellValue = cell.getStringCellValue();
                    // Creating a cell at an occupied column replaces the old cell, which writes
                    // the text back without the asterisk.
                    XSSFCell newCell = curRow.createCell(cell.getColumnIndex());
                    newCell.setCellValue(cellValue.replaceFirst("\\*", ""));
                }
            }
        }
    }
}
