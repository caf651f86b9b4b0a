package com.fr.cbb.excel.model.read;

import com.fr.cbb.excel.enums.CellType;

/**
 * Host stand-in: the BI platform's ExcelCell: one read cell: its value (String, Double, Date or Boolean) and kind.
 */
public class ExcelCell {
    private final Object cellValue;
    private final CellType cellType;

    public ExcelCell(Object cellValue, CellType cellType) {
        this.cellValue = cellValue;
        this.cellType = cellType;
    }

    public Object getCellValue() {
        return cellValue;
    }

    public CellType getCellType() {
        return cellType;
    }
}
