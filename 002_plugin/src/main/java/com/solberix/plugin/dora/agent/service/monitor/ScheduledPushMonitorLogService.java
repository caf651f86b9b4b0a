/*
 * Declares how the outcome of one scheduled push for one target user is recorded for monitoring:
 * the agent, the target user, the query and final answer, the source run id, token usage, start
 * and completion times, and the target's result. One abstract method does the recording. A default
 * overload without token usage forwards to it with null usage.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeTokenUsage;

public interface ScheduledPushMonitorLogService {
    /**
     * Implementations must accept a null tokenUsage, since the default overload always passes null
     * there.
     */
    void recordTargetResult(String monitorQueryId,
                            String agentId,
                            String agentName,
                            String targetUserId,
                            String targetUserName,
                            String monitorQuery,
                            String finalAnswer,
                            String sourceRunId,
                            AgentCoreBridgeTokenUsage tokenUsage,
                            Long chatStartedAt,
                            Long completedAt,
                            AgentCoreBridgeScheduledPushTargetResult targetResult);

    /**
     * The same record without token usage, which is then left empty.
     */
    default void recordTargetResult(String monitorQueryId,
                                    String agentId,
                                    String agentName,
                                    String targetUserId,
                                    String targetUserName,
                                    String monitorQuery,
                                    String finalAnswer,
                                    String sourceRunId,
                                    Long startedAt,
                                    Long completedAt,
                                    AgentCoreBridgeScheduledPushTargetResult targetResult) {
        // The overloads differ in parameter count, so this call always resolves to the abstract
        // method; startedAt fills the chatStartedAt position and the other arguments keep their
        // order.
        recordTargetResult(monitorQueryId, agentId, agentName, targetUserId, targetUserName, monitorQuery,
                finalAnswer, sourceRunId, null, startedAt, completedAt, targetResult);
    }
}
