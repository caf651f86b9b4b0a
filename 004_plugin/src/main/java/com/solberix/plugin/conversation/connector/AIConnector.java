/*
 * Declares the operations the conversation plugin asks of an AI service. It turns query sentences
 * into intents, loads and preloads subjects, retrieves domain questions, runs breakdown analysis,
 * prediction and outlier checks over field data, and handles chat sessions. Intent detection,
 * question retrieval and cut take a chat session id string next to their inputs. openSession
 * returns an AIChatSession, while closeSession and getSessionStatus take a session id string.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.AIIntentionBean;
import com.solberix.plugin.conversation.bean.session.AISessionStatusBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectLoadBean;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface AIConnector {
    /**
     * 实现了Fine平台上下文context到aiEntityContext的转换 检测意图结果detectedIntent的转换.
     *
     * @param querySentence    用户输入的查询语句
     * @param chatSessionId    会话ID
     * @param isolatedConversation 是否独立对话（不继承之前轮次的状态）
     * @param disambiguations  消歧结果
     * @return 匹配的意图
     */
    @Nullable
    AIIntentionBean detectIntent(
            QuerySentence querySentence,
            String chatSessionId,
            boolean isolatedConversation,
            List<DisambiguationBean> disambiguations
    );

    /**
     * 实现了Fine平台上下文context到aiEntityContext的转换 检测意图结果detectedIntent的转换.
     *
     * @param querySentences 用户输入的查询句子列表
     * @param chatSessionId  会话ID
     * @return 匹配的意图
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> querySentences, String chatSessionId);

    /**
     * Takes a single subject, while preLoad takes a list of the same bean type. Preloaded subjects
     * are removed again by their string ids through deletePreloadedSubjects.
     */
    void load(SubjectLoadBean subjectLoadBean);

    void preLoad(List<SubjectLoadBean> SubjectLoadBeans);

    /**
     * 删除预加载的主题
     * @param subjectIds 主题id列表
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    /**
     * Returns subject ids as plain strings, the same form that deletePreloadedSubjects accepts.
     */
    List<String> getExistSubjectIds();

    /**
     * Takes the host and port to probe as two separate strings and reports the outcome as a
     * boolean.
     */
    boolean alive(String host, String port);

    /**
     * Receives the candidate questions together with the query and the session id, and returns
     * beans of the same DomainQuestionBean type rather than positions.
     */
    List<DomainQuestionBean> retrieveQuestions(QuerySentence querySentence, List<DomainQuestionBean> questions, String chatSessionId);

    /**
     * 分析断点.
     *
     * @param subjectId 主题ID
     * @param query     查询语句
     * @return 断点分析结果
     */
    AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId);

    /**
     * 机器学习预测.
     *
     * @return predictionData 预测数据
     */
    PredictionData predict(List<FieldDataDTO> historyPretrainingData);

    /**
     * 获取查询意图对应的历史查询意图.
     *
     * @param intent          查询意图
     * @param subjectId        主题ID
     * @param modelId 模型ID
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId);

    /**
     * 异常检测分组.
     *
     * @param fieldDataDTOS 字段数据
     * @return 异常检测结果
     */
    List<AnomalySerialDataBean> checkOutliers(List<FieldDataDTO> fieldDataDTOS);

    /**
     * Opens a session from a query over several subject ids. The overload below starts from one
     * subject id and no query. Both carry a map of parameter values keyed by string.
     */
    AIChatSession openSession(String query, List<String> subjectIds, Map<String, Object> paramValueMap);

    AIChatSession openSession(String subjectId, Map<String, Object> paramValueMap);

    /**
     * Takes the session id string, not the AIChatSession object that openSession returned.
     */
    void closeSession(String AIChatSessionId);

    /**
     * Takes the same sentence, disambiguations and session id as detectIntent, without the
     * isolation flag, and returns a QuerySentence.
     */
    QuerySentence cut(QuerySentence querySentence, List<DisambiguationBean> disambiguations, String chatSessionId);

    /**
     * Returns an Intention from the given intention and the list of rejected fields.
     */
    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields);

    /**
     * Status is looked up by session id plus an int index.
     */
    AISessionStatusBean getSessionStatus(String sessionId, int index);


    /**
     * Returns an Optional, so callers must handle the case where no compared sentence comes back.
     */
    Optional<ComparedSentences> getSimilarSentence(QuerySentence querySentence, List<ComparedSentences> comparedSentences);


}
