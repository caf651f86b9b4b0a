package com.fr.cbb.excel.model.read;

import java.util.List;

/**
 * Host stand-in: the BI platform's ExcelMetaData: the sheet names of a workbook.
 */
public class ExcelMetaData {
    private final List<String> sheetNames;

    public ExcelMetaData(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    public List<String> getSheetNames() {
        return sheetNames;
    }
}
