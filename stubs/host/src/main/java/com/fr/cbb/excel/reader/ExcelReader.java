package com.fr.cbb.excel.reader;

import com.fr.cbb.excel.enums.CellType;
import com.fr.cbb.excel.model.read.ExcelCell;
import com.fr.cbb.excel.model.read.ExcelMetaData;
import com.fr.cbb.excel.model.read.ExcelRow;
import com.fr.cbb.excel.reader.mark.MetaDataSupport;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Cell;
import com.fr.third.v2.org.apache.poi.ss.usermodel.DateUtil;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.usermodel.WorkbookFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Host stand-in: the BI platform's ExcelReader: reads a workbook with Apache POI (relocated).
 */
public class ExcelReader implements MetaDataSupport, AutoCloseable {
    private final Workbook workbook;
    private final boolean ignoreEmptyRow;
    private Sheet sheet;

    ExcelReader(InputStream inputStream, boolean ignoreEmptyRow) throws IOException {
        this.workbook = WorkbookFactory.create(inputStream);
        this.ignoreEmptyRow = ignoreEmptyRow;
    }

    @Override
    public ExcelMetaData getMetaData() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            names.add(workbook.getSheetName(i));
        }
        return new ExcelMetaData(names);
    }

    /**
     * Selects the sheet (zero-based) that rowIterator walks.
     */
    public void read(int sheetIndex) {
        this.sheet = workbook.getSheetAt(sheetIndex);
    }

    /**
     * Rows of the selected sheet in order; formula cells give their cached results.
     */
    public Iterator<ExcelRow> rowIterator() {
        List<ExcelRow> rows = new ArrayList<>();
        if (sheet != null) {
            for (Row row : sheet) {
                TreeMap<Integer, ExcelCell> cells = new TreeMap<>();
                for (Cell cell : row) {
                    ExcelCell excelCell = toExcelCell(cell, cell.getCellType());
                    if (excelCell != null) {
                        cells.put(cell.getColumnIndex(), excelCell);
                    }
                }
                if (ignoreEmptyRow && cells.isEmpty()) {
                    continue;
                }
                rows.add(new ExcelRow(row.getRowNum(), cells));
            }
        }
        return rows.iterator();
    }

    private ExcelCell toExcelCell(Cell cell, com.fr.third.v2.org.apache.poi.ss.usermodel.CellType type) {
        switch (type) {
            case STRING:
                return new ExcelCell(cell.getStringCellValue(), CellType.STRING);
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell)
                        ? new ExcelCell(cell.getDateCellValue(), CellType.DATE)
                        : new ExcelCell(cell.getNumericCellValue(), CellType.NUMBER);
            case BOOLEAN:
                return new ExcelCell(cell.getBooleanCellValue(), CellType.BOOLEAN);
            case FORMULA:
                return toExcelCell(cell, cell.getCachedFormulaResultType());
            default:
                return null;
        }
    }

    @Override
    public void close() throws IOException {
        workbook.close();
    }
}
