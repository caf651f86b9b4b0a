/*
 * Marks a report section task as an Excel-file-insertion task by always returning the
 * INSERT_EXCEL_FILE type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

public class FineInsertExcelFileReportSectionTask extends AbstractReportSectionTask {

    @Override
    public ReportSectionTaskType getTaskType() {
        return ReportSectionTaskType.INSERT_EXCEL_FILE;
    }
}
