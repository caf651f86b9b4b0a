/*
 * Declares the shared helpers that a conversation query flow relies on. They build single-chart or
 * multi-chart chat results, rebuild quoted info, read earlier round results and trim questions or
 * knowledge for a subject. They also filter data-center fields, scope an analysis and decide
 * whether an LLM-based query or the code agent applies. The analysis-break service in this
 * document looks the implementation up as a bean and calls concatAnalysis, getFuzzMatchMap,
 * cutIfNeeded, determineAnalysisScope and buildSingleChatResultDTO.
 */
package com.solberix.plugin.conversation.service.query;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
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
     * Every input arrives through one ChatResultBuilder. The analysis-break flow sets the
     * intention, session, subject info, recommend questions, transferred question, analysis text,
     * query id, authority, original query, session info and quoted info before it calls this.
     */
    AIChatResultDTO buildSingleChatResultDTO(ChatResultBuilder chatResultBuilder);

    AIChatResultDTO buildMultiChartsChatResultDTO(List<AIResolvedChartDTO> aggregatedCharts,
                                                  String queryId,
                                                  ChatSessionInfoDTO sessionInfo,
                                                  QuotedInfoDTO originQuotedInfo,
                                                  List<SubjectOptionDTO> subjectOptionDTOList);
    QuotedInfoDTO buildUpdatedQuotedInfo(ConversationChatSession conversationSession, QuotedContentDTO quotedContentDTO, QuerySentence completedQuery);

    /**
     * The three history readers differ in how they pick the round: the latest round of the
     * session, the round named by queryId, or a round rebuilt from a given result, widget and
     * intention.
     */
    List<AIPreResultBean> getLastRoundResult(ConversationSession conversationSession, UserAuthority userAuthority);

    List<AIPreResultBean> getHistoryRoundResultByQueryId(ConversationSession conversationSession, UserAuthority userAuthority, String queryId);

    List<AIPreResultBean> getHistoryRoundResult(BIResult data, WidgetBean widget, Intention intention,
                                                String subjectId, QuerySentence querySentence,
                                                String chatSessionId, UserAuthority userAuthority);

    /**
     * The analysis-break service passes this map unchanged to the copilot analysisBreakDown call
     * for the same subject.
     */
    Map<String, Boolean> getFuzzMatchMap(String subjectId);
    void reuseChartIds(AIChatResultDTO aiChatResultDTO, List<ConversationResolvedChart> historyCharts);

    void resetBySwitchQuerySentence(String lastSubjectId, Object historyRoundObj, QuerySentence querySentence,
                                    AIChatResultDTO resultDTO);

    /**
     * The analysis-break service attaches the returned string to its chat result as the analysis
     * text.
     */
    String concatAnalysis(List<String> analysis);
    boolean isLastRoundQuery(String queryId, ConversationSession conversationSession);
    boolean nonMatchWord(QuerySentence transferredQuestion);

    /**
     * The method is marked nullable, so every caller must handle a null return.
     */
    @Nullable
    AIChatResultDTO checkRefuseIntention(String queryId, QuerySentence querySentence, AIFunction aiFunction,
                                         Locale language);

    /**
     * The analysis-break service calls this four-argument form on each data-center sub-question
     * and hands the returned sentence to determineAnalysisScope. The overload below also takes
     * disambiguation beans.
     */
    QuerySentence cutIfNeeded(QuerySentence question, ConversationChatSession conversationSession,
                              String subjectId, AIFunction aiFunction);

    QuerySentence cutIfNeeded(QuerySentence question, ConversationChatSession conversationSession,
                              String subjectId, AIFunction aiFunction, Set<DisambiguationBean> disambiguationBeans);

    void cutKnowledgeDescription(ConversationChatSession conversationChatSession, String subjectId, List<KnowledgeBean> knowledges);

    void filterDCSchemaFields(QuerySentence transferredQuestion, Object statusIntentionObj, UserAuthority userAuthority,
                              String chatSessionId);

    /**
     * The analysis-break flow passes null for historyRoundResult, so implementations must accept a
     * null list.
     */
    List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentenceDTO, List<AIPreResultBean> historyRoundResult,
                                                  Locale language);
    AIQuotedContentBean buildAIQuotedContentBean(ConversationChatSession conversationSession,
                                                 QuotedContentDTO quotedContent);

    boolean useLLMBasedQuery(ResponseStrategy responseStrategy, Locale language, String conversationMode);

    boolean isCodeAgentEnabled();
}
