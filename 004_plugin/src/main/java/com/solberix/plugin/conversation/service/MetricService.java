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
    void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName);

    /**
     * 记录改写次数
     */
    void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName);

    /**
     * 语义层打开预览指标
     */
    void commitOpenPreloadSessionMetric(String query, String chatSessionId, SubjectSchemaBean subjectSchemaBean, List<String> authorizedSubjects, String userName);

    /**
     * 记录AI问数用户行为数据
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName);

    /**
     * 记录AI问数点赞点踩反馈
     */
    void commitFeedbackMetric(String question, String tableName, String userName, Object intent, String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans);

    /**
     * 记录问数响应耗时
     */
    void commitQuestionCostMetric(String question, Object intents, String tableName, String userName, long cost);

    /**
     * 手动修改指标记录
     */
    void commitModifyMetric(String subjectId, String userName, String widgetId);

    /**
     * 记录预加载指标
     */
    void commitPreloadMetric(int preloadingNum, String preloadingTheme, String userName, int nonFuzzyNum, String nonFuzzyDimensions, int formatNum);

    /**
     * 记录监控视图指标
     */
    void commitMonitorViewMetric(String viewPage, String userName);

    /**
     * 记录推荐卡片点击指标
     */
    void commitRecommendCardMetric(int categoryNum, String categoryName, String recQryNum, String username);

    /**
     * 获取指标线程池
     */
    ConversationTreadPool getMetricTreadPool();

    /**
     * 获取指标调度线程池
     */
    ConversationTreadPool getMetricScheduleTreadPool();
}
