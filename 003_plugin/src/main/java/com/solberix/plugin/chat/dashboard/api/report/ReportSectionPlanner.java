package com.solberix.plugin.chat.dashboard.api.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

/**
 * Plans a single section from its outline, using all widget metadata and the global knowledge as
 * context.
 */
public interface ReportSectionPlanner {
    ReportSectionPlanBean generateSectionPlan(
            String query,
            String sectionOutline,
            List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
            String globalKnowledge,
            CopilotLLMConfigBean llmConfig,
            Locale locale);
}
