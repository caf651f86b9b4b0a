/*
 * Produces the opening text for a report by forwarding the query and the report outline to
 * ChatDashboardConnector. The returned ReportOpeningInfoBean is passed back unchanged.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportProcessTextGenerator;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.Locale;

@AutoBind
public class FineReportProcessTextGenerator implements ReportProcessTextGenerator {
    /**
     * Looked up once by the field initializer, so ConversationContext must supply the connector
     * before this class is constructed.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public ReportOpeningInfoBean generateReportOpening(String query,
                                                       String reportOutline,
                                                       CopilotLLMConfigBean llmConfig,
                                                       Locale locale) {
        // The outline is forwarded as the caller gives it; nothing here checks that it is
        // non-empty.
        return chatDashboardConnector.generateReportOpening(query, reportOutline, llmConfig, locale);
    }
}
