/*
 * Plans one report section by sending the query, that section's outline, the dashboard widget
 * schemas and the global knowledge to ChatDashboardConnector. The resulting ReportSectionPlanBean
 * is returned as is, and the connector is looked up once per instance.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportSectionPlanner;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportSectionPlanner implements ReportSectionPlanner {
    /**
     * Set during construction by the field initializer, so ConversationContext must be able to
     * supply a ChatDashboardConnector before this planner is created.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public ReportSectionPlanBean generateSectionPlan(String query,
                                                     String sectionOutline,
                                                     List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
                                                     String globalKnowledge,
                                                     CopilotLLMConfigBean llmConfig,
                                                     Locale locale) {
        // The widget schema list and section outline are forwarded without copying or validation.
        // An empty schema list, or a null outline, reaches the connector unchanged.
        return chatDashboardConnector.generateSectionPlan(query, sectionOutline, dashboardWidgetSchemas, globalKnowledge, llmConfig, locale);
    }
}
