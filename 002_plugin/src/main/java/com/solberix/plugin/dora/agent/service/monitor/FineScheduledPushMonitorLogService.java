/*
 * Writes or updates one monitor log row per scheduled push target, keyed by the monitor query id.
 * recordTargetResult looks the row up and creates it with a random UUID id when it is absent. It
 * then overwrites the fields from the push result and saves or updates the row accordingly. Free
 * text is stored through UnicodeUtil.encodeFourByteChars, and the status, total tokens and latency
 * are derived from the inputs.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeTokenUsage;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.UUID;

@AutoBind
public class FineScheduledPushMonitorLogService implements ScheduledPushMonitorLogService {
    private final MonitorLogRepo logRepo;

    /**
     * The no-argument constructor takes the repository from ConversationContext, while the
     * package-private one accepts it directly.
     */
    public FineScheduledPushMonitorLogService() {
        this(ConversationContext.getBean(MonitorLogRepo.class));
    }

    FineScheduledPushMonitorLogService(MonitorLogRepo logRepo) {
        this.logRepo = logRepo;
    }

    @Override
    public void recordTargetResult(String monitorQueryId, String agentId, String agentName, String targetUserId, String targetUserName, String monitorQuery, String finalAnswer, String sourceRunId, AgentCoreBridgeTokenUsage usage, Long startedAt, Long completedAt, AgentCoreBridgeScheduledPushTargetResult targetResult) {
        // Nothing is recorded when the query id is blank, the target result is null or it has no
        // thread id, since the thread id fills both the session and thread columns.
        if (!StringUtils.isBlank(monitorQueryId) && targetResult != null && !StringUtils.isBlank(targetResult.getThreadId())) {
            MonitorLogEntity entity = this.logRepo.findByQueryId(monitorQueryId);
            boolean creating = entity == null;
            if (creating) {
                entity = new MonitorLogEntity();
                entity.setId(UUID.randomUUID().toString());
                entity.setQueryId(monitorQueryId);
            }

            this.applyTargetResult(entity, agentId, agentName, targetUserId, targetUserName, monitorQuery, finalAnswer, sourceRunId, usage, startedAt, completedAt, targetResult);
            // New rows are saved and existing ones updated; which one applies was decided before
            // the fields were applied.
            if (creating) {
                this.logRepo.save(entity);
            } else {
                this.logRepo.update(entity);
            }

        }
    }

    /**
     * Every field here is overwritten on update, including createdAt, which takes startedAt, and
     * null arguments clear stored values. Agent name, query, final answer and error message are
     * encoded, but the user name is not.
     */
    private void applyTargetResult(MonitorLogEntity entity, String agentId, String agentName, String targetUserId, String targetUserName, String monitorQuery, String finalAnswer, String sourceRunId, AgentCoreBridgeTokenUsage usage, Long startedAt, Long completedAt, AgentCoreBridgeScheduledPushTargetResult targetResult) {
        entity.setSessionId(targetResult.getThreadId());
        entity.setThreadId(targetResult.getThreadId());
        entity.setAgentId(agentId);
        entity.setAgentName(UnicodeUtil.encodeFourByteChars(agentName));
        entity.setUserId(targetUserId);
        entity.setUserName(targetUserName);
        entity.setQuery(UnicodeUtil.encodeFourByteChars(monitorQuery));
        entity.setFinalAnswer(UnicodeUtil.encodeFourByteChars(finalAnswer));
        entity.setRunId(sourceRunId);
        entity.setStatus(this.resolveStatus(targetResult.getSendStatus()));
        entity.setErrorMessage(UnicodeUtil.encodeFourByteChars(targetResult.getErrorMessage()));
        entity.setCreatedAt(startedAt);
        entity.setCompletedAt(completedAt);
        entity.setLatencyMs(this.resolveLatency(startedAt, completedAt));
        this.applyUsage(entity, usage);
    }

    private void applyUsage(MonitorLogEntity entity, AgentCoreBridgeTokenUsage usage) {
        // A null usage clears the token counts rather than keeping earlier ones.
        if (usage == null) {
            entity.setInputTokens(null);
            entity.setOutputTokens(null);
            entity.setTotalTokens(null);
        } else {
            entity.setInputTokens(usage.getInputTokens());
            entity.setOutputTokens(usage.getOutputTokens());
            entity.setTotalTokens(this.resolveTotalTokens(usage));
        }
    }

    /**
     * Prefers the reported total and otherwise sums input and output, treating a missing side as
     * zero. For input 120 and output null the total is 120, and if both are null it stays null.
     */
    private Long resolveTotalTokens(AgentCoreBridgeTokenUsage usage) {
        if (usage.getTotalTokens() != null) {
            return usage.getTotalTokens();
        } else {
            Long inputTokens = usage.getInputTokens();
            Long outputTokens = usage.getOutputTokens();
            return inputTokens == null && outputTokens == null ? null : (inputTokens == null ? 0L : inputTokens) + (outputTokens == null ? 0L : outputTokens);
        }
    }

    /**
     * Matching ignores case. SKIPPED maps to ABORTED, and any other value, null included, becomes
     * FAILED.
     */
    private String resolveStatus(String sendStatus) {
        if ("SUCCESS".equalsIgnoreCase(sendStatus)) {
            return MonitorStatus.SUCCESS.name();
        } else {
            return "SKIPPED".equalsIgnoreCase(sendStatus) ? MonitorStatus.ABORTED.name() : MonitorStatus.FAILED.name();
        }
    }

    /**
     * Negative spans are clamped, so started 1000 and completed 950 give 0. A null timestamp on
     * either side gives null.
     */
    private Long resolveLatency(Long startedAt, Long completedAt) {
        return startedAt != null && completedAt != null ? Math.max(0L, completedAt - startedAt) : null;
    }
}
