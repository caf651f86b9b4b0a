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
     * @param query
     * @param reason
     */
    void commitAnalysisBreakMetric(String user, String subjectId, String query, String reason);

    /**
     * 提问改写指标
     * @param subjectId
     * @param originQuery
     * @param rewriteQuery
     * @param reason
     */
    @Deprecated
    void commitRewriteMetric(String user, String subjectId, String originQuery, String rewriteQuery, String reason);

    /**
     * 开启预加载会话指标
     * @param subjectId
     * @param subjectNameBean
     * @param preloadTables
     * @param query
     */
    @Deprecated
    void commitOpenPreloadSessionMetric(String user, String subjectId, SubjectSchemaBean subjectNameBean, List<String> preloadTables, String query);

    /**
     * 生成文档指标
     * @param subjectId
     * @param query
     * @param dimensionMap
     * @param metricMap
     */
    void commitDocGenerateMetric(String user, String subjectId, String query, Map<String, String> dimensionMap, Map<String, String> metricMap);

    /**
     * 用户行为指标
     * @param metricDTO
     */
    void commitUserOperatorMetric(ConversationOperatorMetricDTO metricDTO, String logId);

    /**
     * 反馈指标
     * @param sessionId
     * @param subjectId
     * @param query
     * @param result
     * @param feedback
     * @param details
     */
    void commitFeedbackMetric(String sessionId, String subjectId, String query,
                              Object result, String feedback, String reason, List<FeedbackDetailBean> details);

    /**
     * 提问耗时指标
     * @param subjectId
     * @param query
     * @param cost
     */
    void commitQuestionCostMetric(String sessionId, Object result, String subjectId, String query, long cost);

    /**
     * 修改模型信息指标
     * @param subjectId
     * @param query
     */
    void commitModifyMetric(String user, String subjectId, String query);

    /**
     * 预热提问指标
     * @param size
     * @param subjectId
     * @param size1
     */
    void commitPreloadMetric(int size, String user, String subjectId, int size1, String query, int failCnt);

    /**
     * 查看监控面板
     * @param userName
     */
    void commitMonitorViewMetric(String userName, String role);

    /**
     * Unlike most commit methods, this one has no user parameter and is keyed by session and
     * subject instead. distinctNum is an int count.
     */
    void commitRecommendCardMetric(int distinctNum, String sessionId, String subject, String format);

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
