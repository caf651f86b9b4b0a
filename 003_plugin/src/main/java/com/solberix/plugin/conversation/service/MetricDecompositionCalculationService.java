package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;

/**
 * 指标拆解归因计算服务
 */
public interface MetricDecompositionCalculationService {
    /**
     * 获取主指标的所有指标值拆解归因
     *
     * @param queryId       查询ID
     * @param sessionId     动态获取的分析报告业务包的sessionId
     * @param userAuthority 用户权限
     */
    AttributionDecompositionNodeDTO getMainMetricDecompositionAttribution(String queryId, String sessionId, UserAuthority userAuthority);

    /**
     * 获取指定指标的所有指标值拆解归因
     *
     * @param metricId      指定的指标ID
     * @param queryId       查询ID
     * @param chatSessionId 会话ID
     * @param userAuthority 用户权限
     */
    AttributionDecompositionNodeDTO getMetricDecompositionAttribution(String metricId, String queryId, String chatSessionId, UserAuthority userAuthority);

    /**
     * 获取主指标的所有指标值拆解归因
     *
     * @param queryId       查询ID
     * @param sessionId     动态获取的分析报告业务包的sessionId
     * @param userAuthority 用户权限
     * @param intention     用户问题意图
     */
    AttributionDecompositionNodeDTO getMainMetricDecompositionAttributionByIntention(String queryId, String sessionId, UserAuthority userAuthority, Intention intention);
}
