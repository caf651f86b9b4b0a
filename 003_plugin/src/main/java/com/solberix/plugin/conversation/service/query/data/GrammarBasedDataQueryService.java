/*
 * Declares the grammar-based data query contract: two entry points, query and preview, that return
 * a chat result, plus the sub-query steps that add a second chart to a result after the main one
 * has been resolved.
 */
package com.solberix.plugin.conversation.service.query.data;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.query.params.DataQueryParams;
import com.solberix.plugin.conversation.service.query.params.PreviewQueryParams;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface GrammarBasedDataQueryService {
    /**
     * Resolves a question in the context of the conversation and returns a chat result, or null
     * when no standard intention is found.
     */
    AIChatResultDTO query(DataQueryParams params);

    /**
     * Resolves a question in isolation for preview; a missing standard intention is an error and
     * not a null result.
     */
    AIChatResultDTO preview(PreviewQueryParams params);

    /**
     * Changes aiResolvedDTO in place; null chart type or disambiguation list falls back to
     * defaults.
     */
    void processSubQuery(AIIntentionBean aiIntentionBean,
                         AIChatResultDTO aiResolvedDTO,
                         String chatSessionId,
                         UserAuthority userAuthority,
                         String subjectId,
                         ConversationChatSession session,
                         @Nullable String chartType,
                         @Nullable List<DisambiguationBean> disambiguationBeanList);

    /**
     * Needs a query list with the main question at index 0 and the sub-query at index 1.
     */
    AIResolvedChartDTO getSubQueryResult(AIResolvedChartDTO resolvedChart,
                                         List<QuerySentence> queryList,
                                         String sessionId,
                                         UserAuthority userAuthority,
                                         String subjectId,
                                         @Nullable String chartType,
                                         @Nullable List<DisambiguationBean> disambiguationBeanList);

    /**
     * Needs a result whose first chart is the main chart, whose data and date ranges feed the
     * rewrite.
     */
    AIResolvedChartDTO getSubQueryRewriteResult(AIChatResultDTO aiResolvedDTO,
                                                AIIntentionBean aiIntentionBean,
                                                String chatSessionId,
                                                UserAuthority userAuthority,
                                                String subjectId,
                                                ConversationChatSession session,
                                                @Nullable List<DisambiguationBean> disambiguationBeanList);
}
