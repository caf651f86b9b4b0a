/*
 * Turns a report task into widget filter conditions by forwarding the query, global knowledge,
 * earlier task backgrounds, the task description and the per-widget filter context map to
 * ChatDashboardConnector. The result bean is returned untouched, and the connector is looked up
 * once per instance.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportConditionParser;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class FineReportConditionParser implements ReportConditionParser {
    /**
     * Resolved during construction by the field initializer, so the connector must be available
     * from ConversationContext before this class is instantiated. Afterwards every parseCondition
     * call on this instance uses that same reference.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public ReportWidgetConditionResultBean parseCondition(String query,
                                                          String globalKnowledge,
                                                          List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
                                                          String taskDescription,
                                                          Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap,
                                                          CopilotLLMConfigBean llmConfig,
                                                          Locale locale) {
        // The widget filter context map is handed over as the caller built it, with no filtering
        // of its keys or values. An empty or null map, or a missing locale, is left to the
        // connector to deal with.
        return chatDashboardConnector.parseCondition(query, globalKnowledge, previousTaskDataBackground,
                taskDescription, widgetFilterContextMap, llmConfig, locale);
    }
}
