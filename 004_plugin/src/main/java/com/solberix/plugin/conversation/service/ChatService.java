package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectResourceTrackBean;
import com.solberix.plugin.conversation.chat.ResponseStrategy;
import com.solberix.plugin.conversation.dto.AbnormalDataDTO;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.type.ChartType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 增强智能
 */
public interface ChatService {


    /**
     * 打开会话，获取会话id
     */
    SessionDTO openSession(String realSessionId, String subjectId, UserAuthority user);

    /**
     * 根据数据集id打开会话，获取会话id
     */
    SessionDTO openSubjectSession(String subjectId, UserAuthority user);

    /**
     * 根据sessionId关闭会话
     */
    void closeSession(String sessionId);

    /**
     * Takes and returns a ChatRequestDTO for the session, before chat is called.
     */
    ChatRequestDTO preChat(String sessionId, ChatRequestDTO chatRequestDTO);

    /**
     * 对话推荐
     *
     * @param subjectId                 数据集id
     * @param userAuthority             用户认证信息
     * @param enableHistoryConversation 是否启用历史对话
     * @return 生成对话响应
     */
    AIChatResultDTO chat(String sessionId, String question, QuerySentence historyConversation, String subjectId, UserAuthority userAuthority, boolean enableHistoryConversation, @Nullable String widgetId, boolean useLLM, ResponseStrategy strategy);

    /**
     * Returns a plain Object, so the caller must know the concrete type.
     */
    Object knowledgeQuery(String sessionId, QuerySentence query);

    /**
     * Unlike chat, it takes no question text or widget id and works from historyConversation.
     */
    AIChatResultDTO regenerate(String sessionId, QuerySentence historyConversation, String subjectId, UserAuthority userAuthority, boolean useLLM);

    /**
     * Takes the same kinds of input as chat but in a different order. Several String parameters
     * sit next to each other, so check argument positions when calling.
     */
    AIChatResultDTO resolveQuestion(QuerySentence historyConversation, String sessionId, UserAuthority userAuthority, boolean enableHistoryConversation, String question, String subjectId, @Nullable String widgetId, boolean useLLM, ResponseStrategy strategy);

    /**
     * rewriteQuestion replaces the user's question. reuseStatus and sourceId are passed through as
     * given.
     */
    AIChatResultDTO rewriteResolveQuestion(QuerySentence querySentence, String sessionId, UserAuthority userAuthority, boolean reuseStatus, String rewriteQuestion, int sourceId);

    AIChatResultDTO copilotAnalysisBreak(String subjectId, QuerySentence query, UserAuthority userAuthority, String sessionId);

    /**
     * Chooses a chart type from an intention status and an intention.
     */
    ChartType getChartType(IntentionStatus intentionStatus, Intention entity);

    AnalysisSummaryDTO copilotAnalysisSummary(String analysisInfo, UserAuthority userAuthority);

    /**
     * The first parameter is an untyped Object.
     */
    AIChatResultDTO getHistoryConditionForPrediction(Object intent, String sessionId, String modelId, UserAuthority userAuthority);

    List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList);

    /**
     * Disambiguations are stored per subject id, while deletion works per session id.
     */
    void disambiguate(String subjectId, List<DisambiguationBean> beans, String sessionId);

    void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String sessionId);

    void trackResource(String subjectId, SubjectResourceTrackBean resource);

    SubjectResourceTrackBean getTrackResource(String sessionId);

    List<DisambiguationBean> getDisambiguation(String chatSessionId);

    void setConversationMode(String sessionId, String mode);

    /**
     * Keys and values of the returned map are both Strings.
     */
    Map<String,String> getWidgetFieldMap(String sessionId);

    /**
     * Returns nothing. The result is sent through the given SseEmitter.
     */
    void getResultAnalysis(String sessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter);
}
