/*
 * Rewrites a list of report sections in one connector call, returning whatever list of section
 * results ChatDashboardConnector produces. The connector reference is resolved once, when an
 * instance is created.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportSectionRewriter;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportSectionRewriter implements ReportSectionRewriter {
    /**
     * Obtained by the field initializer from ConversationContext, so the connector has to be
     * resolvable at construction time.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public List<ReportRewriteSectionResultBean> rewriteSections(String query,
                                                               List<ReportRewriteSectionInfoBean> sections,
                                                               CopilotLLMConfigBean llmConfig,
                                                               Locale locale) {
        // All sections go to the connector together rather than one at a time. Nothing here
        // matches the returned results back to the input sections or checks the list lengths.
        return chatDashboardConnector.rewriteSections(query, sections, llmConfig, locale);
    }
}
