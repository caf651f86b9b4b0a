package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.thread.ConversationTreadPool;

import java.util.List;

/**
 * 指标收集服务接口
 * 提供各类用户行为和系统状态的指标收集功能
 *
 */
public interface MetricService {

    /**
     * 记录分析中断次数
     */
    void commitAnalysisBreakMetric(String userId, String subjectId, String question, String planId);

    /**
     * 记录改写次数
     */
    void commitRewriteMetric(String userId, String subjectId, String question, String answer, String planId);

    /**
     * 语义层打开预览指标
     */
    void commitOpenPreloadSessionMetric(String userId, String theme, SubjectSchemaBean subjectSchemaBean, List<String> fullName, String subjectId);

    /**
     * 记录AI问数用户行为数据
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO conversationOperatorMetricDTO, String userId);

    /**
     * 记录AI问数点赞点踩反馈
     */
    void commitFeedbackMetric(String userId, String questionSentence, String errorType, Object result, String planId, String feedback, List<FeedbackDetailBean> feedbackDetails);

    /**
     * 记录问数响应耗时
     */
    void commitQuestionCostMetric(String userId, Object question, String planId, String modelCode, long questionCostTime);

    /**
     * 手动修改指标记录
     */
    void commitModifyMetric(String userId, String question, String planId);

    /**
     * 记录预加载指标
     */
    void commitPreloadMetric(int type, String action, String userId, int status, String message, int approvalStatus);

    /**
     * 记录监控视图指标
     */
    void commitMonitorViewMetric(String userId, String objectId);

    /**
     * 记录推荐卡片点击指标
     */
    void commitRecommendCardMetric(int position, String cardId, String type, String requestId);

    /**
     * 获取指标线程池
     */
    ConversationTreadPool getMetricTreadPool();

    /**
     * 获取指标调度线程池
     */
    ConversationTreadPool getMetricScheduleTreadPool();
}
