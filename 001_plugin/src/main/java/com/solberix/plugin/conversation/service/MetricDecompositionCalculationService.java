package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.model.intent.Intention;

/**
 * @description 指标拆解计算服务
 */
public interface MetricDecompositionCalculationService {

    /**
     * 会话态指标拆解 计算 先计算再返回
     * @param queryId
     * @param chatSessionId
     * @param userAuthority
     * @return
     */
    AttributionDecompositionNodeDTO getMainMetricDecompositionAttribution(String queryId, String chatSessionId, UserAuthority userAuthority);

    /**
     * 会话态指标拆解 计算 先计算再返回 获取指定字段的树节点
     * @param metricId
     * @param queryId
     * @param chatSessionId
     * @param userAuthority
     * @return
     */
    AttributionDecompositionNodeDTO getMetricDecompositionAttribution(String metricId, String queryId, String chatSessionId, UserAuthority userAuthority);

    /**
     * 会话态指标拆解 计算 先计算再返回, 支持先搜索主题字段的方式
     * @param queryId
     * @param chatSessionId
     * @param userAuthority
     * @param intention
     * @return
     */
    AttributionDecompositionNodeDTO getMainMetricDecompositionAttributionByIntention(String queryId,
                                                                                     String chatSessionId,
                                                                                     UserAuthority userAuthority, Intention intention);
}
