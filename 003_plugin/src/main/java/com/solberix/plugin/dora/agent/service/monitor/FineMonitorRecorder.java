/*
 * Persists monitor events as MonitorLogEntity rows. save builds a new row with a random id and
 * writes that id into the MonitorContext. update finds the row by that id, or by query id when
 * none is recorded, and overwrites its run fields. abort marks every row of the query ABORTED. All
 * three ignore a null context or a blank query id, and they log repository exceptions instead of
 * rethrowing them.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.core.monitor.MonitorContext;
import com.solberix.plugin.dora.agent.core.monitor.MonitorRecorder;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Monitor 监控日志记录服务。
 * <p>
 * 实现 {@link MonitorRecorder} 三方法，将监控事件映射为 {@link MonitorLogEntity} 记录，
 * 通过 {@link MonitorLogRepo} 完成持久化。
 * </p>
 *
 * <ul>
 *   <li>{@link #save(MonitorContext)}：保存一条新的监控记录（含状态、耗时、答案、token 等）</li>
 *   <li>{@link #update(MonitorContext)}：更新已有记录的状态、耗时与答案等</li>
 *   <li>{@link #abort(MonitorContext)}：更新状态为 ABORTED 并写入完成时间</li>
 * </ul>
 *
 */
@AutoBind
public class FineMonitorRecorder implements MonitorRecorder {

    /**
     * Resolved once from ConversationContext when this recorder is built.
     */
    private final MonitorLogRepo logRepo = ConversationContext.getBean(MonitorLogRepo.class);

    /**
     * 保存一条完整的监控记录，并将生成的记录 id 回写到上下文。
     */
    @Override
    public void save(MonitorContext context) {
        if (context == null || StringUtils.isBlank(context.getQueryId())) {
            return;
        }
        try {
            MonitorLogEntity entity = buildEntity(context);
            // The id is put on the context before the repo write, so the context carries it even
            // if the write throws. A later update will then look up that id rather than the query
            // id.
            context.setMonitorLogId(entity.getId());
            logRepo.save(entity);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("MonitorRecorder: save failed, queryId={}",
                    context.getQueryId(), e);
        }
    }


    /**
     * 更新已有的监控记录（状态、耗时、答案、token 等）。
     */
    @Override
    public void update(MonitorContext context) {
        if (context == null || StringUtils.isBlank(context.getQueryId())) {
            return;
        }
        try {
            // Uses the context's monitorLogId when present, otherwise the query id; a missing row
            // is logged and skipped.
            MonitorLogEntity existing = resolveExisting(context);
            if (existing == null) {
                FineLoggerFactory.getLogger().error("MonitorRecorder: update failed, record not found, queryId={}",
                        context.getQueryId());
                return;
            }
            applyContextToEntity(existing, context);
            logRepo.update(existing);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("MonitorRecorder: update failed, queryId={}",
                    context.getQueryId(), e);
        }
    }

    /**
     * 将该查询的所有监控记录标记为中断。
     */
    @Override
    public void abort(MonitorContext context) {
        if (context == null || StringUtils.isBlank(context.getQueryId())) {
            return;
        }
        try {
            List<MonitorLogEntity> existingList = logRepo.findAllByQueryId(context.getQueryId());
            if (existingList.isEmpty()) {
                FineLoggerFactory.getLogger().error("MonitorRecorder: abort failed, record not found, queryId={}",
                        context.getQueryId());
                return;
            }
            // One completion time is shared by every row of the query, while each row's latency
            // comes from its own createdAt.
            long completedAt = System.currentTimeMillis();
            for (MonitorLogEntity existing : existingList) {
                applyAbortState(existing, completedAt);
                logRepo.update(existing);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("MonitorRecorder: abort failed, queryId={}",
                    context.getQueryId(), e);
        }
    }

    /**
     * 根据 MonitorContext 构建数据库实体。
     */
    static MonitorLogEntity buildEntity(MonitorContext ctx) {
        MonitorLogEntity entity = new MonitorLogEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setQueryId(ctx.getQueryId());
        entity.setSessionId(ctx.getSessionId());
        entity.setAgentId(ctx.getAgentId());
        // Only agentName, query, errorMessage and finalAnswer pass through encodeFourByteChars.
        // BridgeMonitorDetailAssembler decodes the query and final answer when reading them back.
        entity.setAgentName(UnicodeUtil.encodeFourByteChars(ctx.getAgentName()));
        entity.setUserId(ctx.getUserId());
        entity.setUserName(ctx.getUserName());
        entity.setQuery(UnicodeUtil.encodeFourByteChars(ctx.getQuery()));
        entity.setStatus(ctx.getStatus() != null ? ctx.getStatus().name() : MonitorStatus.FAILED.name());
        entity.setLatencyMs(ctx.getLatencyMs());
        entity.setErrorMessage(UnicodeUtil.encodeFourByteChars(ctx.getErrorMessage()));
        entity.setCreatedAt(ctx.getStartTimeMs());
        entity.setCompletedAt(ctx.getLatencyMs() != null ? ctx.getStartTimeMs() + ctx.getLatencyMs() : null);
        entity.setThreadId(ctx.getThreadId());
        entity.setRunId(ctx.getRunId());
        entity.setFinalAnswer(UnicodeUtil.encodeFourByteChars(ctx.getFinalAnswer()));
        entity.setInputTokens(ctx.getInputTokens());
        entity.setOutputTokens(ctx.getOutputTokens());
        entity.setTotalTokens(ctx.getTotalTokens());
        // The detected-tool and SQL columns get a serialised empty list here;
        // BridgeMonitorFieldParser reads these columns.
        entity.setDetectedToolsJson(HistoryObjectMapper.writeList(new ArrayList<>(), String.class));
        entity.setDetectedSqlJson(HistoryObjectMapper.writeList(new ArrayList<>(), String.class));
        return entity;
    }

    /**
     * Only run fields are overwritten; id, query id, session, agent, user, query text and
     * createdAt stay as first saved. Status falls back to FAILED as in buildEntity, and the tool
     * and SQL columns are rewritten as empty lists.
     */
    private static void applyContextToEntity(MonitorLogEntity entity, MonitorContext ctx) {
        entity.setStatus(ctx.getStatus() != null ? ctx.getStatus().name() : MonitorStatus.FAILED.name());
        entity.setLatencyMs(ctx.getLatencyMs());
        entity.setErrorMessage(UnicodeUtil.encodeFourByteChars(ctx.getErrorMessage()));
        entity.setCompletedAt(ctx.getLatencyMs() != null ? ctx.getStartTimeMs() + ctx.getLatencyMs() : null);
        entity.setThreadId(ctx.getThreadId());
        entity.setRunId(ctx.getRunId());
        entity.setFinalAnswer(UnicodeUtil.encodeFourByteChars(ctx.getFinalAnswer()));
        entity.setInputTokens(ctx.getInputTokens());
        entity.setOutputTokens(ctx.getOutputTokens());
        entity.setTotalTokens(ctx.getTotalTokens());
        entity.setDetectedToolsJson(HistoryObjectMapper.writeList(new ArrayList<>(new ArrayList<>()), String.class));
        entity.setDetectedSqlJson(HistoryObjectMapper.writeList(new ArrayList<>(), String.class));
    }

    private MonitorLogEntity resolveExisting(MonitorContext context) {
        String monitorLogId = context.getMonitorLogId();
        // A recorded but unknown monitorLogId returns null here without retrying by query id.
        if (monitorLogId != null) {
            return logRepo.findById(monitorLogId);
        }
        MonitorLogEntity existing = logRepo.findByQueryId(context.getQueryId());
        if (existing != null) {
            // The id found by query lookup is stored on the context, so later updates go straight
            // to findById.
            context.setMonitorLogId(existing.getId());
        }
        return existing;
    }

    /**
     * Latency is recomputed as completedAt minus createdAt, e.g. 1800 − 1000 = 800. A row without
     * createdAt keeps its previous latency.
     */
    private static void applyAbortState(MonitorLogEntity entity, long completedAt) {
        entity.setStatus(MonitorStatus.ABORTED.name());
        entity.setCompletedAt(completedAt);
        if (entity.getCreatedAt() != null) {
            entity.setLatencyMs(completedAt - entity.getCreatedAt());
        }
    }
}
