package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.bean.feedback.FeedbackDetailBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.ConversationOperatorMetricDTO;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;

import java.util.List;
import java.util.Map;

/**
 * Every commit method returns void, so callers get no confirmation back. The pools that run this
 * work are exposed through getMetricTreadPool and getMetricScheduleTreadPool.
 */
public interface MetricService {

    /**
     * 提问分析终止指标
     * @param subjectId
     * @param subjectName
     * @param userName
     */
    void commitAnalysisBreakMetric(String question, String subjectId, String subjectName, String userName);

    /**
     * 提问改写指标
     * @param rewriteQuery
     * @param subjectId
     * @param subjectName
     * @param userName
     */
    @Deprecated
    void commitRewriteMetric(String query, String rewriteQuery, String subjectId, String subjectName, String userName);

    /**
     * 开启预加载会话指标
     * @param chatSessionId
     * @param subjectSchemaBean
     * @param authorizedSubjects
     * @param userName
     */
    @Deprecated
    void commitOpenPreloadSessionMetric(String query, String chatSessionId, SubjectSchemaBean subjectSchemaBean, List<String> authorizedSubjects, String userName);

    /**
     * 生成文档指标
     * @param userName
     * @param input
     * @param widgets
     * @param fields
     */
    void commitDocGenerateMetric(String subjectId, String userName, String input, Map<String, String> widgets, Map<String, String> fields);

    /**
     * 用户行为指标
     * @param metricDTO
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String userName);

    /**
     * 反馈指标
     * @param question
     * @param tableName
     * @param userName
     * @param intent
     * @param behaviours
     * @param feedbackDetailBeans
     */
    void commitFeedbackMetric(String question, String tableName, String userName,
                              Object intent, String behaviours, String chartType, List<FeedbackDetailBean> feedbackDetailBeans);

    /**
     * 提问耗时指标
     * @param tableName
     * @param userName
     * @param cost
     */
    void commitQuestionCostMetric(String question, Object intents, String tableName, String userName, long cost);

    /**
     * 修改模型信息指标
     * @param userName
     * @param widgetId
     */
    void commitModifyMetric(String subjectId, String userName, String widgetId);

    /**
     * 预热提问指标
     * @param preloadingNum
     * @param userName
     * @param nonFuzzyNum
     */
    void commitPreloadMetric(int preloadingNum, String preloadingTheme, String userName, int nonFuzzyNum, String nonFuzzyDimensions, int formatNum);

    /**
     * 查看监控面板
     * @param viewPage
     */
    void commitMonitorViewMetric(String viewPage, String userName);

    /**
     * categoryNum is an int count, while recQryNum is passed as a String.
     */
    void commitRecommendCardMetric(int categoryNum, String categoryName, String recQryNum, String username);

    /**
     * 获取提问指标业务线程池
     * @return 提问指标业务线程池
     */
    ConversationThreadPool getMetricTreadPool();

    /**
     * 获取提问指标业务调度线程池
     * @return 提问指标业务安排线程池
     */
    ConversationThreadPool getMetricScheduleTreadPool();
}
