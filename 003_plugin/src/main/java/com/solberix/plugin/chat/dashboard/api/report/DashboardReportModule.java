/*
 * Gathers nine report-generation steps behind one provider, covering outline generation,
 * splitting, section planning, widget selection, condition parsing, code generation, content
 * writing and section rewriting.
 */
package com.solberix.plugin.chat.dashboard.api.report;

public interface DashboardReportModule {

    ReportOutlineGenerator getReportOutlineGenerator();

    ReportProcessTextGenerator getReportProcessTextGenerator();

    ReportOutlineSplitter getReportOutlineSplitter();

    ReportSectionPlanner getReportSectionPlanner();

    ReportWidgetSelector getReportWidgetSelector();

    ReportConditionParser getReportConditionParser();

    ReportCodeGenerator getReportCodeGenerator();

    ReportContentWriter getReportContentWriter();

    ReportSectionRewriter getReportSectionRewriter();
}
