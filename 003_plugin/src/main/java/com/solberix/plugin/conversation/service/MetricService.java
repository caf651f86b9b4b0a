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
     * @param question
     * @param subjectId
     * @param subjectName
     * @param userName
     */
    void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName);

    /**
     * 上报问题改写指标
     *
     * @param query
     * @param rewriteQuery
     * @param subjectId
     * @param subjectName
     * @param userName
     */
    @Deprecated
    void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName);


    /**
     * 上报问题预加载指标
     *
     * @param query
     * @param chatSessionId
     * @param subjectSchema
     * @param authorizedSubjects
     * @param userName
     */
    @Deprecated
    void commitOpenPreloadSessionMetric(String query, String chatSessionId, SubjectSchemaBean subjectSchema, List<String> authorizedSubjects, String userName);

    /**
     * 上报生成文档指标
     *
     * @param subjectId
     * @param userName
     * @param input
     * @param widgets
     * @param fields
     */
    void commitDocGenerateMetric(String subjectId, String userName, String input, Map<String, String> widgets, Map<String, String> fields);


    /**
     * 上报用户操作指标
     *
     * @param metricDTO
     * @param userName
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName);

    /**
     * 上报用户反馈指标
     *
     * @param question
     * @param tableName
     * @param userName
     * @param intent
     * @param behaviours
     * @param chartType
     * @param details
     */
    public void commitFeedbackMetric(String question, String tableName, String userName, Object intent, String behaviours, String chartType, List<FeedbackDetailBean> details);

    /**
     * 上报问题成本指标
     *
     * @param question
     * @param intents
     * @param tableName
     * @param userName
     * @param cost
     */
    void commitQuestionCostMetric(String question, Object intents, String tableName, String userName, long cost);

    /**
     * 上报问题修改指标
     *
     * @param subjectId
     * @param userName
     * @param widgetId
     */
    void commitModifyMetric(String subjectId, String userName, String widgetId);

    /**
     * 上报问题预加载指标
     *
     * @param preloadingNum 预加载业务包数量
     * @param preloadingTheme
     * @param userName    用户名
     * @param nonFuzzyNum 非模糊匹配字段数量
     * @param nonFuzzyDimensions 非模糊匹配字段名称
     * @param formatNum     数据格式字段数量
     */
    void commitPreloadMetric(int preloadingNum, String preloadingTheme, String userName, int nonFuzzyNum, String nonFuzzyDimensions, int formatNum);

    /**
     * 上报监控案发入口点击指标
     *
     * @param viewPage
     * @param userName
     */
    void commitMonitorViewMetric(String viewPage, String userName);


    /**
     * 上报推荐卡片点击指标
     *
     * @param categoryNum
     * @param categoryName
     * @param recQryNum
     * @param username
     */
    void commitRecommendCardMetric(int categoryNum, String categoryName, String recQryNum, String username);


    /**
     * 上报看板AI对话
     *
     * @param operatorMetricDTO 点击赛道
     * @param username     用户名
     */
    void commitChatDashboardMetric(ChatDashboardOperatorMetricDTO operatorMetricDTO, String username);

    /**
     * 获取指标发送线程池
     */
    ConversationThreadPool getMetricTreadPool();

    /**
     * 获取指标调度延迟线程池
     */
    ConversationThreadPool getMetricScheduleTreadPool();
}
