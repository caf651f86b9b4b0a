package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSkillInfoBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

/**
 * Builds a report outline either from the query and the user prompt or from an uploaded report
 * and the user prompt. The uploaded variant also returns skill info.
 */
public interface ReportOutlineGenerator {

    String generateReportOutline(String query, String userPrompt, List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos, CopilotLLMConfigBean llmConfig, Locale locale);

    ReportOutlineSkillInfoBean generateReportOutlineByUploadedReport(String uploadedReport, String userPrompt, List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos, CopilotLLMConfigBean llmConfig, Locale locale);
}
