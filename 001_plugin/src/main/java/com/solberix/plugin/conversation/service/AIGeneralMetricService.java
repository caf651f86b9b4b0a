package com.solberix.plugin.conversation.service;

/**
 * Metrics for entering the assistant, either from a dashboard or from a dashboard preview or
 * workspace. Both calls carry the session id of that generation.
 */
public interface AIGeneralMetricService {
    /**
     * 发送报表进入般白小助手的指标
     *
     * @param clientId  报告端终端id
     * @param sessionId 本次生成般白的会话id
     */
    void commitGeneralDashboardMetric(String clientId, String sessionId);


    /**
     * 发送 报表预览或报表工作空间 进入般白小助手的指标
     *
     * @param clientId  报告端终端id
     * @param projectId 报告端的工作空间id
     * @param dashboardId 报表id
     * @param sessionId 本次生成般白的会话id
     */
    void commitGeneralFrontMetric(String clientId, String projectId, String dashboardId, String sessionId);


}
