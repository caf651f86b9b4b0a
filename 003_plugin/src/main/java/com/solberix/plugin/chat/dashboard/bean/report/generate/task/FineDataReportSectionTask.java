/*
 * Marks a report section task as a data task by always returning the DATA type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

public class FineDataReportSectionTask extends AbstractReportSectionTask {

    @Override
    public ReportSectionTaskType getTaskType() {
        return ReportSectionTaskType.DATA;
    }
}
