package com.solberix.plugin.conversation.service;

/**
 * Metrics for entering the assistant, either from a dashboard or from a dashboard preview or
 * workspace. Both calls carry the user name.
 */
public interface AIGeneralMetricService {
    /**
     * 发送报表进入般白小助手的指标
     *
     * @param chatSessionId  本次生成般白的会话id
     * @param userName 用户名
     */
    void commitGeneralDashboardMetric(String chatSessionId, String userName);


    /**
     * 发送 报表预览或报表工作空间 进入般白小助手的指标
     *
     * @param metricId  指标id
     * @param text 指标文本
     * @param body 指标内容
     * @param userName 用户名
     */
    void commitGeneralFrontMetric(String metricId, String text, String body, String userName);


}
