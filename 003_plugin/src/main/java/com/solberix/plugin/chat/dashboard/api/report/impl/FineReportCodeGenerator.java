/*
 * Delegates generation and execution of code for one report task to ChatDashboardConnector. It
 * passes every argument through unchanged and returns the connector's result map as is. The
 * connector is resolved once per instance and reused for each call.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportCodeGenerator;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class FineReportCodeGenerator implements ReportCodeGenerator {
    /**
     * Set by the field initializer while the object is constructed, so ConversationContext must
     * already be able to supply a ChatDashboardConnector when this class is instantiated.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public Map<String, Object> generateAndExecuteCode(String query,
                                                      List<ReportWidgetDataBean> widgetData,
                                                      String globalKnowledge,
                                                      List<ReportTaskDataBackgroundBean> previousTaskDataBackground,
                                                      String taskDescription,
                                                      String writingContext,
                                                      CopilotLLMConfigBean llmConfig,
                                                      Locale locale) {
        // No argument is checked or defaulted here. The widget data, prior task backgrounds,
        // writing context, LLM config and locale reach the connector exactly as given, and the
        // returned map is neither inspected nor wrapped.
        return chatDashboardConnector.generateAndExecuteCode(query, widgetData, globalKnowledge, previousTaskDataBackground,
                taskDescription, writingContext, llmConfig, locale);
    }
}
