/*
 * Lists the five kinds of report section task; each constant name also serves as a JSON type id in
 * ReportSectionTask.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

/**
 * 报告模块子任务类型
 **/
public enum ReportSectionTaskType {
    DATA,
    DERIVED,
    INSERT_CHART,
    INSERT_TABLE,
    INSERT_EXCEL_FILE
}
