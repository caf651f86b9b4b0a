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
     * @param querySentence        querySentence
     * @param chatRequestDTO 问题
     * @return {@link ChatRequestDTO}
     */
    ChatRequestDTO preChat(String querySentence, ChatRequestDTO chatRequestDTO);

    /**
     * Agent 问答
     */
    default void agentChat(AgentRequestBean agentRequestBean, String chatSessionId, UserAuthority userAuthority, SseEmitter sseEmitter) {

    }

    /**
     * 刷新表格
     * 目前暂用于问答歧义消除触发的刷新表格
     *
     * @param querySentence        querySentence
     * @param disambiguationBeans 歧义消除字段列表
     * @param chatId        聊天卡片id
     * @param userAuthority        用户权限
     * @param chartTypeList        chart 类型列表
     * @return {@link AIResolvedChartDTO} list
     */
    List<AIResolvedChartDTO> refreshChart(String querySentence, List<DisambiguationBean> disambiguationBeans, String chatId, UserAuthority userAuthority, List<ChartType> chartTypeList);

    /**
     * Output is sent through sseEmitter rather than returned, and querySentence is a String here.
     */
    void streamKnowledgeQuery(String subjectId, String question, String querySentence, SseEmitter sseEmitter);

    AnalysisSummaryDTO copilotAnalysisSummary(String chatId, UserAuthority userAuthority);

    /**
     * intentionType is an Object, so the compiler checks nothing about the value passed.
     */
    AIChatResultDTO getHistoryConditionForPrediction(Object intentionType, String querySentence, String subjectId, UserAuthority userAuthority);

    List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataDTOS);

    /**
     * Disambiguation is written by subjectId, deleted by chatId and read by datasetCode. Keep
     * these three keys consistent when changing any of them.
     */
    void disambiguate(String subjectId, List<DisambiguationBean> disambiguationBeans, String querySentence,
                      UserAuthority userAuthority);

    void deleteDisambiguation(List<DisambiguationBean> disambiguationBeans, String chatId);

    List<DisambiguationSubjectBean> getDisambiguation(String datasetCode);

    /**
     * mode is a plain String. The resolveQuestion docs name normal mode and insight mode as its
     * values.
     */
    void setConversationMode(String datasetCode, String mode);

    /**
     * The analysis is streamed through emitter; nothing is returned.
     */
    void getResultAnalysis(String chatId, String result, UserAuthority userAuthority, SseEmitter emitter);

    /**
     * 切换主题之后，预览上一次问答的结果
     * @param querySentence  querySentence id
     *@param chatId          要获取上一条结果的 chatId
     * @param userAuthority   用户 authority
     * @param subjectId        被切换的主题 id
     * @param skipCache      是否跳过缓存直接执行查询返回结果
     */
    AIChatResultDTO previewLastQueryWithSubjectId(String querySentence, String chatId, UserAuthority userAuthority, String subjectId, boolean skipCache);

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
