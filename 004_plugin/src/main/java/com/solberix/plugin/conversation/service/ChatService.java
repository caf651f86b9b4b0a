/*
 * Contract for the conversational analysis flow: opening and closing sessions, turning questions
 * into chart answers, and regenerating, rewriting and breaking down answers. It also keeps
 * per-session state such as disambiguations, tracked resources, mode and the widget field map.
 * Streaming result analysis goes through an SseEmitter supplied by the caller.
 */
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
    SessionDTO openSession(String query, String mode, UserAuthority user);

    /**
     * 根据数据集id打开会话，获取会话id
     */
    SessionDTO openSubjectSession(String subjectId, UserAuthority user);

    /**
     * 根据sessionId关闭会话
     */
    void closeSession(String sessionId);

    /**
     * Takes a ChatRequestDTO for a session id and returns a ChatRequestDTO.
     */
    ChatRequestDTO preChat(String sessionId, ChatRequestDTO chatRequestDTO);

    /**
     * 对话推荐
     *
     * @param chatSessionId             会话id
     * @param userAuthority             用户认证信息
     * @param isolatedConversation      是否独立对话（不继承历史对话）
     * @return 生成对话响应
     */
    AIChatResultDTO chat(String queryType, String queryId, QuerySentence question, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation, @Nullable String chartType, boolean preview, ResponseStrategy strategy);

    /**
     * Returns Object, so callers must know the concrete result type of a knowledge query.
     */
    Object knowledgeQuery(String sessionId, QuerySentence query);

    /**
     * Unlike chat, it takes no query id or chart type and works from sentenceDTO.
     */
    AIChatResultDTO regenerate(String queryType, QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority, boolean isolatedConversation);

    /**
     * Besides the inputs of chat, it takes a conversationMode. The chart type may be null, as in
     * chat.
     */
    AIChatResultDTO resolveQuestion(QuerySentence question, String sessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId, String conversationMode, @Nullable String chartType, boolean preview, ResponseStrategy strategy);

    /**
     * Takes an int lastRoundQueryIndex where resolveQuestion takes a mode, chart type, preview
     * flag and strategy.
     */
    AIChatResultDTO rewriteResolveQuestion(QuerySentence querySentence, String sessionId, UserAuthority userAuthority, boolean isolatedConversation, String queryId, int lastRoundQueryIndex);

    /**
     * Works on one question and query id in a chat session, returning the same result type as
     * chat.
     */
    AIChatResultDTO copilotAnalysisBreak(String chatSessionId, QuerySentence query, UserAuthority userAuthority, String queryId);

    /**
     * Derives a ChartType from an intention status and an intention alone, with no session or
     * user.
     */
    ChartType getChartType(IntentionStatus intentionStatus, Intention entity);

    /**
     * Takes the analysis information as a plain string and returns a summary DTO.
     */
    AnalysisSummaryDTO copilotAnalysisSummary(String analysisInfo, UserAuthority userAuthority);

    /**
     * The intent is typed as Object, so each implementation decides what it accepts, together with
     * a model id.
     */
    AIChatResultDTO getHistoryConditionForPrediction(Object intent, String sessionId, String modelId, UserAuthority userAuthority);

    /**
     * Works on field data passed in directly, without a session or user.
     */
    List<AbnormalDataDTO> checkOutliers(List<FieldDataDTO> fieldDataList);

    /**
     * Disambiguations are recorded for a query id, while deletion works per session id.
     */
    void disambiguate(String queryId, List<DisambiguationBean> beans, String sessionId);

    /**
     * Removes the given beans within a session, with no query id.
     */
    void deleteDisambiguation(List<DisambiguationBean> disambiguationBeanList, String sessionId);

    /**
     * Tracked resources are stored per chat session, and getTrackResource reads them back by
     * session id.
     */
    void trackResource(String chatSessionId, SubjectResourceTrackBean resource);

    SubjectResourceTrackBean getTrackResource(String sessionId);

    /**
     * Read counterpart of disambiguate, returning the beans for a whole session.
     */
    List<DisambiguationBean> getDisambiguation(String chatSessionId);

    void setConversationMode(String sessionId, String mode);

    /**
     * Field map of string keys to string values for one session.
     */
    Map<String,String> getWidgetFieldMap(String sessionId);

    /**
     * Returns nothing. Any output is delivered through the SseEmitter passed in.
     */
    void getResultAnalysis(String sessionId, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter);
}
