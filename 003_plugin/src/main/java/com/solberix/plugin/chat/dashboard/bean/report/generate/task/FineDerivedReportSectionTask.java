/*
 * Marks a report section task as a derived task by always returning the DERIVED type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

public class FineDerivedReportSectionTask extends AbstractReportSectionTask{

    @Override
    public ReportSectionTaskType getTaskType() {
        return ReportSectionTaskType.DERIVED;
    }


}
