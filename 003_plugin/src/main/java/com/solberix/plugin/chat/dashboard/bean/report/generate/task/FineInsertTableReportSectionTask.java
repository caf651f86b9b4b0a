/*
 * Marks a report section task as a table-insertion task by always returning the INSERT_TABLE type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

public class FineInsertTableReportSectionTask extends AbstractReportSectionTask {
    @Override
    public ReportSectionTaskType getTaskType() {
        return ReportSectionTaskType.INSERT_TABLE;
    }
}
