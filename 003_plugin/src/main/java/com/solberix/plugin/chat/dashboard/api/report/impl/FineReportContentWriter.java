/*
 * Writes the text of one report section by passing the query, global knowledge, that section's
 * data backgrounds and its writing instructions to the connector's section-content method. The
 * resulting string is returned unchanged.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportContentWriter;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportContentWriter implements ReportContentWriter {
    /**
     * Looked up from ConversationContext once, while this instance is constructed, so the
     * connector must already be resolvable at that point.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public String writeSectionReport(String query,
                                     String globalKnowledge,
                                     List<ReportTaskDataBackgroundBean> sectionDataBackground,
                                     ReportWritingInstructionsBean writingInstructions,
                                     CopilotLLMConfigBean llmConfig,
                                     Locale locale) {
        // The interface method writeSectionReport maps onto the connector's
        // generateSectionReportContent. Arguments keep their order, and the section backgrounds
        // list is passed without being copied or checked.
        return chatDashboardConnector.generateSectionReportContent(query, globalKnowledge, sectionDataBackground,
                writingInstructions, llmConfig, locale);
    }
}
