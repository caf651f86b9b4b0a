/*
 * Declares the single operation that writes one scheduled-push target result, together with its
 * run context, into the monitor log. FineScheduledPushMonitorLogService implements it as an upsert
 * keyed by monitor query id.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;

/**
 * 将 agent-core-bridge 返回的主动推送执行结果同步到监控日志。
 */
public interface ScheduledPushMonitorLogService {
    /**
     * Either timestamp may be null. In that case the implementation stores no latency.
     */
    void recordTargetResult(String monitorQueryId,
                            String agentId,
                            String agentName,
                            String targetUserId,
                            String targetUserName,
                            String monitorQuery,
                            String finalAnswer,
                            String sourceRunId,
                            Long startedAt,
                            Long completedAt,
                            AgentCoreBridgeScheduledPushTargetResult targetResult);
}
