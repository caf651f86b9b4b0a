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
     * @param subjectId        主题ID
     * @param enableAssFeature 启用辅助特性
     * @param disambiguations  消歧结果
     * @return 匹配的意图
     */
    @Nullable
    AIIntentionBean detectIntent(
            QuerySentence querySentence,
            String subjectId,
            boolean enableAssFeature,
            List<DisambiguationBean> disambiguations
    );

    /**
     * 实现了Fine平台上下文context到aiEntityContext的转换 检测意图结果detectedIntent的转换.
     *
     * @param querySentences 用户输入的查询句子列表
     * @param subjectId      主题ID
     * @return 匹配的意图
     */
    List<AIIntentionBean> detectIntents(List<QuerySentence> querySentences, String subjectId);

    void load(SubjectLoadBean subjectLoadBean);

    void preLoad(List<SubjectLoadBean> SubjectLoadBeans);

    /**
     * 删除预加载的主题
     * @param subjectIds 主题id列表
     */
    void deletePreloadedSubjects(List<String> subjectIds);

    List<String> getExistSubjectIds();

    boolean alive(String host, String port);

    List<DomainQuestionBean> retrieveQuestions(QuerySentence querySentence, List<DomainQuestionBean> questions, String subjectId);

    /**
     * 分析断点.
     *
     * @param subjectId 主题ID
     * @param query     查询语句
     * @return 断点分析结果
     */
    AnalysisBreakBean analysisBreak(String subjectId, String modelId, @Nullable String query);

    /**
     * 机器学习预测.
     *
     * @return predictionData 预测数据
     */
    PredictionData predict(List<FieldDataDTO> predictionData);

    /**
     * 从洞察获取的会话中获取历史查询意图.
     *
     * @param intent          洞察获取的会话
     * @param subjectId        会话ID
     * @param modelId 历史查询意图key
     */
    Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId);

    /**
     * 异常检测分组.
     *
     * @param predictionData 预测数据
     * @return 异常检测结果
     */
    List<AnomalySerialDataBean> checkOutliers(List<FieldDataDTO> predictionData);

    AIChatSession openSession(String subjectId, List<String> modelIds, Map<String, Object> historyIntents);

    AIChatSession openSession(String AIChatSessionId, Map<String, Object> historyIntents);

    void closeSession(String AIChatSessionId);

    QuerySentence cut(QuerySentence querySentence, List<DisambiguationBean> disambiguations, String subjectId);

    Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields);

    AISessionStatusBean getSessionStatus(String sessionId, int ttl);


    Optional<ComparedSentences> getSimilarSentence(QuerySentence querySentence, List<ComparedSentences> comparedSentences);


}
