/*
 * Declares the helper operations that conversational query services call to build chat results,
 * read results of earlier rounds, trim or check question sentences, and decide which query
 * features apply. The analysis-break service uses three of them: it builds a single-chart result
 * from a ChatResultBuilder, joins the analysis steps into one text, and fetches a fuzzy-match map
 * that it hands to the copilot break-down call.
 */
package com.solberix.plugin.conversation.service.query;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.type.ResponseStrategy;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface QueryAssistant {

    /**
     * The analysis-break service calls this with a builder that carries the chosen intention, the
     * session, the cut question, the remaining recommended questions, the analysis text, the
     * original query and the quoted info, and returns the result as its answer.
     */
    AIChatResultDTO buildSingleChatResultDTO(ChatResultBuilder builder);

    /**
     * The multi-chart form takes charts that are already resolved, together with session, quote
     * and subject-option data, instead of a builder.
     */
    AIChatResultDTO buildMultiChartsChatResultDTO(List<AIResolvedChartDTO> aiResolvedChartList,
                                                  String queryId,
                                                  ChatSessionInfoDTO sessionInfo,
                                                  QuotedInfoDTO quotedInfo,
                                                  List<SubjectOptionDTO> subjectOptionDTO);

    /**
     * 构建更新后的引用信息
     */
    QuotedInfoDTO buildUpdatedQuotedInfo(ConversationChatSession session,
                                         QuotedContentDTO quotedContent,
                                         QuerySentence completedQuery);

    List<AIPreResultBean> getLastRoundResult(ConversationSession session, final UserAuthority userAuthority);

    /**
     * Takes the same session and authority as the last-round form plus a query id.
     */
    List<AIPreResultBean> getHistoryRoundResultByQueryId(ConversationSession session, final UserAuthority userAuthority,
                                                         String queryId);

    /**
     * Takes raw result data, a widget, an intention and a sentence directly, instead of a session.
     */
    List<AIPreResultBean> getHistoryRoundResult(BIResult data, WidgetBean widget,
                                                Intention intention, String subjectId, QuerySentence sentence,
                                                String chatSessionId, UserAuthority userAuthority);

    /**
     * The analysis-break service passes the returned map unchanged to the copilot break-down call
     * for the same subject.
     */
    Map<String, Boolean> getFuzzMatchMap(String subjectId);

    void reuseChartIds(final AIChatResultDTO aiChatResultDTO, final List<ConversationResolvedChart> charts);

    void resetBySwitchQuerySentence(String subjectId, Object historyRoundObj, QuerySentence sentence, AIChatResultDTO result);

    /**
     * Called with the analysis steps of a break-down; the single String it returns is set as the
     * analysis text of the built chat result.
     */
    String concatAnalysis(final List<String> analysis);

    boolean isLastRoundQuery(String queryId, ConversationSession session);

    boolean nonMatchWord(final QuerySentence question);

    /**
     * The result may be null, so callers must check it before use.
     */
    @Nullable
    AIChatResultDTO checkRefuseIntention(String queryId, QuerySentence sentence, AIFunction aiFunction, Locale language);

    QuerySentence cutIfNeeded(QuerySentence question, ConversationChatSession conversationSession, String focusSubjectId, AIFunction aiFunction);

    /**
     * This overload adds a set of disambiguation beans to the inputs of the four-argument form.
     */
    QuerySentence cutIfNeeded(QuerySentence question,
                              ConversationChatSession conversationSession,
                              String focusSubjectId, AIFunction aiFunction,
                              Set<DisambiguationBean> disambiguationBeans);

    void cutKnowledgeDescription(ConversationChatSession conversationChatSession, final String subjectId, List<KnowledgeBean> knowledges);

    AIQuotedContentBean buildAIQuotedContentBean(ConversationChatSession session, QuotedContentDTO quotedContent);

    /**
     * Decides from the response strategy, the language and the conversation mode string.
     */
    boolean useLLMBasedQuery(ResponseStrategy responseStrategy, Locale language, final String conversationMode);

    boolean isCodeAgentEnabled();
}
