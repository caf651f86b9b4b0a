/*
 * Produces a report's opening information from the user query and the outline text, using the
 * given LLM configuration and locale.
 */
package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.Locale;

public interface ReportProcessTextGenerator {
    ReportOpeningInfoBean generateReportOpening(String query, String reportOutline, CopilotLLMConfigBean llmConfig, Locale locale);
}
