package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationSubjectBean;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The default agentChat body is empty. An implementation that does not override it never writes to
 * or completes the emitter. The two resolveQuestion overloads differ only in extra and aiFunction,
 * which the shorter one leaves out.
 */
public interface ChatService {
    /**
     * 对问题进行预处理，代替词处理&同名字段处理
     *
     * @param chatSessionId        会话id
     * @param chatRequestDTO 问题
     * @return {@link ChatRequestDTO}
     */
    ChatRequestDTO preChat(String chatSessionId, ChatRequestDTO chatRequestDTO);

    /**
     * Agent 问答
     */
    default void agentChat(AgentRequestBean agentRequestBean, String chatSessionId, UserAuthority userAuthority, SseEmitter sseEmitter) {

    }

    /**
     * 刷新表格
     * 目前暂用于问答歧义消除触发的刷新表格
     *
     * @param queryId        问答id
     * @param disambiguationBeanList 歧义消除字段列表
     * @param chatSessionId        会话id
     * @param userAuthority        用户权限
     * @param chartTypes        chart 类型列表
     * @return {@link AIResolvedChartDTO} list
     */
    List<AIResolvedChartDTO> refreshChart(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, UserAuthority userAuthority, List<ChartType> chartTypes);

    /**
     * Output is sent through sseEmitter rather than returned, and query is a String here.
     */
    void streamKnowledgeQuery(String chatSessionId, String userName, String query, SseEmitter sseEmitter);

    AnalysisSummaryDTO copilotAnalysisSummary(String analysisInfo, UserAuthority userAuthority);

    /**
     * intent is an Object, so the compiler checks nothing about the value passed.
     */
    AIChatResultDTO getHistoryConditionForPrediction(Object intent, String chatSessionId, String modelId, UserAuthority userAuthority);

    List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList);

    /**
     * Disambiguation is written for a query of a chat session, and deleted and read by the chat
     * session id.
     */
    void disambiguate(String queryId, List<DisambiguationBean> disambiguationBeanList, String chatSessionId,
                      UserAuthority userAuthority);

    void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String chatSessionId);

    List<DisambiguationSubjectBean> getDisambiguation(String chatSessionId);

    /**
     * conversationMode is a plain String. The resolveQuestion docs name normal mode and insight
     * mode as its values.
     */
    void setConversationMode(String chatSessionId, String conversationMode);

    /**
     * The analysis is streamed through sseEmitter; nothing is returned.
     */
    void getResultAnalysis(String chatSessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter);

    /**
     * 切换主题之后，预览上一次问答的结果
     * @param subjectId  被切换的主题 id
     *@param queryId          要获取上一条结果的问答 id
     * @param userAuthority   用户 authority
     * @param chatSessionId        会话 id
     * @param isolatedConversation      是否不带多轮上下文单独问答
     */
    AIChatResultDTO previewLastQueryWithSubjectId(String subjectId, String queryId, UserAuthority userAuthority, String chatSessionId, boolean isolatedConversation);

    /*
     * The members below are the ones the built chat service implements with the ai.base model
     * types; its callers reach them through this interface.
     */
    AIChatResultDTO chat(String queryType, String queryId, QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, ResponseStrategy responseStrategy, QuotedContentDTO quotedContentDTO, boolean persistHistory);

    AIChatResultDTO regenerate(String queryId, String queryType, QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation);

    AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId, String conversationMode, ResponseStrategy responseStrategy, String focusSubjectId, List<SubjectOptionDTO> subjectOptionDTOList, @Nullable String chartType, AIFunction aiFunction, ChatSessionInfoDTO sessionInfo, QuotedContentDTO quotedContent);

    void deleteSubjectDisambiguation(List<SubjectSentenceDisambiguationBean> subjectSentenceDisambiguationBeanList, String chatSessionId);

    List<SubjectSentenceDisambiguationBean> getSubjectDisambiguation(String chatSessionId);

    void getAttributionResultAnalysis(String chatSessionId, String queryId, AttributionSortedTablesDTO dimensionAnalyseData, AttributionDecompositionNodeDTO metricAnalyseData, AttributionSortedTablesDTO crossDimensionTables, UserAuthority userAuthority, SseEmitter sseEmitter);

    Object knowledgeQuery(String chatSessionId, String userName, QuerySentence sentenceDTO);

    AIChatResultDTO resolveQuestion(QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId, String conversationMode, ResponseStrategy responseStrategy, String focusSubjectId, List<SubjectOptionDTO> subjectOptionDTOList, ChatSessionInfoDTO sessionInfo, QuotedContentDTO quotedContent);

    AIChatResultDTO preview(QuerySentence question, String chatSessionId, UserAuthority userAuthority, @Nullable String chartType);

    AIChatResultDTO copilotAnalysisBreak(String chatSessionId, QuerySentence question, UserAuthority userAuthority, String queryId, String tagId);

    AIResolvedChartDTO getSubQueryResult(AIResolvedChartDTO resolvedChart, List<QuerySentence> queryList, String chatSessionId, UserAuthority userAuthority, String subjectId, @Nullable ChartType chartType, @Nullable List<DisambiguationBean> disambiguationBeanList);
}
