package com.solberix.plugin.conversation.service;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.chat.dashboard.dto.metric.ChatDashboardOperatorMetricDTO;
import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;

import java.util.List;
import java.util.Map;

/**
 * 指标分析接口
 *
 */
public interface MetricService {

    /**
     * 记录问题分析中止指标
     *
     * @param eventId
     * @param sessionId
     * @param subjectId
     * @param reason
     */
    void commitAnalysisBreakMetric(String eventId, String sessionId, String subjectId, String reason);

    /**
     * 上报问题改写指标
     *
     * @param eventId
     * @param sessionId
     * @param userQuery
     * @param rewriteQuery
     * @param subjectId
     */
    @Deprecated
    void commitRewriteMetric(String eventId, String sessionId, String userQuery, String rewriteQuery, String subjectId);


    /**
     * 上报问题预加载指标
     *
     * @param eventId
     * @param subjectId
     * @param subjectSchema
     * @param dimensions
     * @param sessionId
     */
    @Deprecated
    void commitOpenPreloadSessionMetric(String eventId, String subjectId, SubjectSchemaBean subjectSchema, List<String> dimensions, String sessionId);

    /**
     * 上报生成文档指标
     *
     * @param eventId
     * @param sessionId
     * @param subjectId
     * @param queryAnswers
     * @param operator
     */
    void commitDocGenerateMetric(String eventId, String sessionId, String subjectId, Map<String, String> queryAnswers, Map<String, String> operator);


    /**
     * 上报用户操作指标
     *
     * @param metricDTO
     * @param eventId
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String eventId);

    /**
     * 上报用户反馈指标
     *
     * @param eventId
     * @param target
     * @param sessionId
     * @param feedbackContent
     * @param feedbackUser
     * @param subjectId
     * @param details
     */
    public void commitFeedbackMetric(String eventId, String target, String sessionId, Object feedbackContent, String feedbackUser, String subjectId, List<FeedbackDetailBean> details);

    /**
     * 上报问题成本指标
     *
     * @param eventId
     * @param target
     * @param sessionId
     * @param subjectId
     * @param costEvent
     */
    void commitQuestionCostMetric(String eventId, Object target, String sessionId, String subjectId, long costEvent);

    /**
     * 上报问题修改指标
     *
     * @param sessionId
     * @param userQuery
     * @param subjectId
     */
    void commitModifyMetric(String sessionId, String userQuery, String subjectId);

    /**
     * 上报问题预加载指标
     *
     * @param successEvent 预加载成功数量
     * @param sessionId
     * @param subjectId    业务包ID
     * @param failureEvent 预加载失败数量
     * @param postActionId 文档ID
     * @param duration     时长
     */
    void commitPreloadMetric(int successEvent, String sessionId, String subjectId, int failureEvent, String postActionId, int duration);

    /**
     * 上报监控案发入口点击指标
     *
     * @param sessionId
     * @param subjectId
     */
    void commitMonitorViewMetric(String sessionId, String subjectId);


    /**
     * 上报推荐卡片点击指标
     *
     * @param position
     * @param sessionId
     * @param subjectId
     * @param cardText
     */
    void commitRecommendCardMetric(int position, String sessionId, String subjectId, String cardText);


    /**
     * 上报看板AI对话
     *
     * @param clickMetric 点击赛道
     * @param eventId     sessionId
     */
    void commitChatDashboardMetric(ChatDashboardOperatorMetricDTO clickMetric, String eventId);

    /**
     * 获取指标发送线程池
     */
    ConversationThreadPool getMetricTreadPool();

    /**
     * 获取指标调度延迟线程池
     */
    ConversationThreadPool getMetricScheduleTreadPool();
}
