/*
 * Syncs one scheduled-push target result into the monitor log, with one row per monitor query id.
 * recordTargetResult looks up the row for that id and creates one with a random UUID if none
 * exists. It then copies the run context and the target outcome onto the row through
 * applyTargetResult, and saves a new row or updates the existing one. Agent name, query, answer
 * and error text pass through UnicodeUtil.encodeFourByteChars before they are stored. The
 * dashboard service decodes the agent name when it reads it back.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.UUID;

@AutoBind
public class FineScheduledPushMonitorLogService implements ScheduledPushMonitorLogService {
    private final MonitorLogRepo logRepo;

    /**
     * Obtains the repository from ConversationContext and delegates to the constructor that takes
     * it.
     */
    public FineScheduledPushMonitorLogService() {
        this(ConversationContext.getBean(MonitorLogRepo.class));
    }

    /**
     * Package-private so that code in the same package can supply the repository directly.
     */
    FineScheduledPushMonitorLogService(MonitorLogRepo logRepo) {
        this.logRepo = logRepo;
    }

    @Override
    public void recordTargetResult(
            String monitorQueryId,
            String agentId,
            String agentName,
            String targetUserId,
            String targetUserName,
            String monitorQuery,
            String finalAnswer,
            String sourceRunId,
            Long startedAt,
            Long completedAt,
            AgentCoreBridgeScheduledPushTargetResult targetResult
    ) {
        // Nothing is written for a blank query id, a null result, or a result without a thread id.
        // The query id is the lookup key, and the thread id fills both the session and thread
        // columns.
        if (StringUtils.isBlank(monitorQueryId) || targetResult == null
                || StringUtils.isBlank(targetResult.getThreadId())) {
            return;
        }
        // Works as an upsert. A later result for the same query id overwrites every field copied
        // below on the existing row instead of adding a second row.
        MonitorLogEntity entity = logRepo.findByQueryId(monitorQueryId);
        boolean creating = entity == null;
        if (creating) {
            entity = new MonitorLogEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setQueryId(monitorQueryId);
        }
        applyTargetResult(
                entity,
                agentId,
                agentName,
                targetUserId,
                targetUserName,
                monitorQuery,
                finalAnswer,
                sourceRunId,
                startedAt,
                completedAt,
                targetResult
        );
        // The flag is captured before the fields are applied, so a new row goes through save and
        // an existing row goes through update.
        if (creating) {
            logRepo.save(entity);
        } else {
            logRepo.update(entity);
        }
    }

    private void applyTargetResult(
            MonitorLogEntity entity,
            String agentId,
            String agentName,
            String targetUserId,
            String targetUserName,
            String monitorQuery,
            String finalAnswer,
            String sourceRunId,
            Long startedAt,
            Long completedAt,
            AgentCoreBridgeScheduledPushTargetResult targetResult
    ) {
        entity.setSessionId(targetResult.getThreadId());
        entity.setThreadId(targetResult.getThreadId());
        entity.setAgentId(agentId);
        entity.setAgentName(UnicodeUtil.encodeFourByteChars(agentName));
        entity.setUserId(targetUserId);
        entity.setUserName(targetUserName);
        entity.setQuery(UnicodeUtil.encodeFourByteChars(monitorQuery));
        entity.setFinalAnswer(UnicodeUtil.encodeFourByteChars(finalAnswer));
        entity.setRunId(sourceRunId);
        // Raw send status is mapped to a MonitorStatus name, so the stored value is always one of
        // three constants.
        entity.setStatus(resolveStatus(targetResult.getSendStatus()));
        entity.setErrorMessage(UnicodeUtil.encodeFourByteChars(targetResult.getErrorMessage()));
        // createdAt takes the run start time and is rewritten on every update. The dashboard's
        // time window filters on this column.
        entity.setCreatedAt(startedAt);
        entity.setCompletedAt(completedAt);
        entity.setLatencyMs(resolveLatency(startedAt, completedAt));
    }

    /**
     * Matching ignores case: "success" gives SUCCESS, "Skipped" gives ABORTED, and anything else,
     * including null or an unknown value, gives FAILED.
     */
    private String resolveStatus(String sendStatus) {
        if ("SUCCESS".equalsIgnoreCase(sendStatus)) {
            return MonitorStatus.SUCCESS.name();
        }
        if ("SKIPPED".equalsIgnoreCase(sendStatus)) {
            return MonitorStatus.ABORTED.name();
        }
        return MonitorStatus.FAILED.name();
    }

    /**
     * For example, a start of 1000 and a completion of 1250 give 250. A completion of 900 is
     * clamped to 0. If either value is null, no latency is stored.
     */
    private Long resolveLatency(Long startedAt, Long completedAt) {
        if (startedAt == null || completedAt == null) {
            return null;
        }
        return Math.max(0L, completedAt - startedAt);
    }
}
