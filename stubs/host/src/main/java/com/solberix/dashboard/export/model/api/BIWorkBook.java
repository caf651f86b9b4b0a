package com.solberix.dashboard.export.model.api;

import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Host stand-in: the BI platform's BIWorkBook, with only the members the plug-in calls: an xlsx
 * workbook (the host's relocated POI) that the widget executor fills and ExportOutputHandler writes.
 */
public class BIWorkBook {
    private final Workbook workbook = new XSSFWorkbook();

    public Workbook getWorkbook() {
        return workbook;
    }
}
