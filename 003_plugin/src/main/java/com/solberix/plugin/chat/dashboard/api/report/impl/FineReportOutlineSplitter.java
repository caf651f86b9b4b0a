/*
 * Splits a report outline into section outlines. It first pulls the global knowledge out of the
 * outline text and strips that content from the text. It then cuts the remaining text into blocks
 * and, when there are at least two blocks, asks ChatDashboardConnector for one merge flag per
 * boundary between blocks. ReportOutlineLabelConfigHelper rebuilds the final sections from the
 * stripped text, the blocks and those flags. The global knowledge is returned on the same result
 * bean as the sections.
 */
package com.solberix.plugin.chat.dashboard.api.report.impl;

import com.solberix.plugin.chat.dashboard.api.report.ReportOutlineSplitter;
import com.solberix.plugin.chat.dashboard.api.report.helper.ReportOutlineLabelConfigHelper;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitBlockBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitResultBean;
import com.solberix.plugin.chat.dashboard.connector.ChatDashboardConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@AutoBind
public class FineReportOutlineSplitter implements ReportOutlineSplitter {
    /**
     * Resolved from ConversationContext during construction, so the connector must be available
     * before this splitter is instantiated.
     */
    private final ChatDashboardConnector chatDashboardConnector = ConversationContext.getBean(ChatDashboardConnector.class);

    @Override
    public ReportOutlineSplitResultBean splitReportOutline(String query, ReportOutlineConfigBean reportOutlineConfigBean,
                                                           CopilotLLMConfigBean llmConfig,
                                                           Locale locale) {

        // The global knowledge is set on this bean before either return path below, so a
        // single-block outline still carries it.
        ReportOutlineSplitResultBean reportOutlineSplitResultBean = new ReportOutlineSplitResultBean();

        //解析Global Knowledge
        String reportOutline = reportOutlineConfigBean.getReportOutline();
        // Extraction reads the original outline before the removal step, so the stripped text is
        // never the input here. The reportOutlineConfigBean argument must be non-null, because it
        // is dereferenced without a check.
        String globalKnowledge = ReportOutlineLabelConfigHelper.extractGlobalKnowledge(reportOutline);
        reportOutlineSplitResultBean.setGlobalKnowledge(globalKnowledge);

        //  去掉Global Knowledge
        String plainReportOutline = ReportOutlineLabelConfigHelper.removeGlobalPromptContent(reportOutline);

        //  分割成块
        List<ReportOutlineSplitBlockBean> splitBlocks = ReportOutlineLabelConfigHelper.buildSplitBlocks(plainReportOutline);

        // With zero or one block there is no boundary to decide, so the model call is skipped
        // entirely. The sections are rebuilt from an empty flag list.
        if (splitBlocks.size() <= 1) {
            reportOutlineSplitResultBean.setSectionOutlines(
                    ReportOutlineLabelConfigHelper.rebuildSectionsByMergeAfter(plainReportOutline, splitBlocks, Collections.emptyList())
            );
            return reportOutlineSplitResultBean;
        }

        // The connector is expected to return splitBlocks.size() - 1 booleans, one for each gap
        // between neighbouring blocks; for example, 4 blocks should yield 3 flags.
        List<Boolean> mergeAfter = chatDashboardConnector.splitReportOutline(query, plainReportOutline, globalKnowledge,
                splitBlocks, llmConfig, locale);

        // A null or wrongly sized reply is not used. It is logged at info level, with -1 reported
        // as the actual size when the reply is null, and replaced by the same empty list the
        // single-block path passes. The null test comes first, so size() is never called on null.
        if (mergeAfter == null || mergeAfter.size() != splitBlocks.size() - 1) {
            FineLoggerFactory.getLogger().info("Unexpected mergeAfter size, expected={}, actual={}",
                    splitBlocks.size() - 1, mergeAfter == null ? -1 : mergeAfter.size());
            mergeAfter = Collections.emptyList();
        }

        List<String> sectionOutlines = ReportOutlineLabelConfigHelper.rebuildSectionsByMergeAfter(plainReportOutline, splitBlocks, mergeAfter);
        reportOutlineSplitResultBean.setSectionOutlines(sectionOutlines);

        return reportOutlineSplitResultBean;
    }
}
