/*
 * Writes the text of one report section from the user query, the global knowledge, that section's
 * background data and its writing instructions, using the given LLM configuration and locale, and
 * returns the text as a string.
 */
package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

public interface ReportContentWriter {
    String writeSectionReport(
            String query,
            String globalKnowledge,
            List<ReportTaskDataBackgroundBean> sectionDataBackground,
            ReportWritingInstructionsBean writingInstructions,
            CopilotLLMConfigBean llmConfig,
            Locale locale
    );
}
