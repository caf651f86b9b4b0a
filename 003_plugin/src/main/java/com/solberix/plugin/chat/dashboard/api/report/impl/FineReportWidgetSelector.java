/*
 * Chooses which dashboard widgets a report task should use by forwarding the query, global
 * knowledge, widget schemas and task description to ChatDashboardConnector. The connector's list
 * of strings is returned unchanged.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportWidgetSelector;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportWidgetSelector implements ReportWidgetSelector {
    /**
     * Resolved from ConversationContext by the field initializer, so the connector must be
     * available before construction.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public List<String> selectWidgets(String query,
                                      String globalKnowledge,
                                      List<ChartWidgetMetaInfo> dashboardWidgetSchemas,
                                      String taskDescription,
                                      CopilotLLMConfigBean llmConfig,
                                      Locale locale) {
        // The returned list is passed back as is, with no check against the supplied widget
        // schemas and no removal of duplicates.
        return chatDashboardConnector.selectWidgets(query, globalKnowledge, dashboardWidgetSchemas, taskDescription, llmConfig, locale);
    }
}
