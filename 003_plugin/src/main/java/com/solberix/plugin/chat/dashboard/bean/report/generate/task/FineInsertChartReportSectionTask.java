/*
 * Marks a report section task as a chart-insertion task by always returning the INSERT_CHART type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

public class FineInsertChartReportSectionTask extends AbstractReportSectionTask {

    @Override
    public ReportSectionTaskType getTaskType() {
        return ReportSectionTaskType.INSERT_CHART;
    }
}
