package com.fr.cbb.excel.model.read;

import java.util.TreeMap;

/**
 * Host stand-in: the BI platform's ExcelRow: one read row.
 */
public class ExcelRow {
    private final int rowNum;
    private final TreeMap<Integer, ExcelCell> cellMap;

    public ExcelRow(int rowNum, TreeMap<Integer, ExcelCell> cellMap) {
        this.rowNum = rowNum;
        this.cellMap = cellMap;
    }

    /**
     * Zero-based row index in the sheet.
     */
    public int getRowNum() {
        return rowNum;
    }

    /**
     * Non-blank cells by zero-based column index.
     */
    public TreeMap<Integer, ExcelCell> getCellMap() {
        return cellMap;
    }
}
