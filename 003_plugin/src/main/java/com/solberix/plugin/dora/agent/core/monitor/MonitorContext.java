/*
 * Mutable per-query record. Callers bind the query id, merge run details and token counts as they
 * arrive, then call markRunning and later one of markSuccess, markError or markAborted. The merge
 * and bind methods ignore null or blank input, so a later partial update never erases an earlier
 * value. Each terminal mark goes through finish, which sets the status and derives latency from
 * startTimeMs. markRunning resets startTimeMs.
 */
package com.solberix.plugin.dora.agent.core.monitor;

import lombok.Getter;
import lombok.Setter;

/**
 * 一次智能体问答的监控上下文：记录查询标识、会话与用户、状态、耗时、答案与 token 用量，
 * 由 MonitorLogCollector 在运行中标记状态并交给 MonitorRecorder 持久化。
 */
@Getter
@Setter
public class MonitorContext {

    /** 查询 id；为空表示尚未与一次查询绑定，此时不持久化 */
    private String queryId;
    private String sessionId;
    private String agentId;
    private String agentName;
    private String userId;
    private String userName;
    private String query;

    /**
     * Stays UNKNOWN until markRunning or a terminal mark method replaces it.
     */
    private MonitorStatus status = MonitorStatus.UNKNOWN;
    /** 开始时间（markRunning 时记录） */
    private long startTimeMs = System.currentTimeMillis();
    /** 从开始到结束的耗时，未结束时为 null */
    private Long latencyMs;
    private String errorMessage;

    private String threadId;
    private String runId;
    private String finalAnswer;
    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;

    /** 已保存的监控记录 id */
    private String monitorLogId;
    /** 运行中状态是否已保存过一次 */
    private boolean runningPersisted;

    /**
     * The id may be null or blank here; bindQueryId can attach a real one later.
     */
    public MonitorContext(String queryId) {
        this.queryId = queryId;
    }

    /**
     * Blank counts as unbound, so an id of "  " can still be replaced by bindQueryId.
     */
    public boolean hasBoundQueryId() {
        return queryId != null && !queryId.trim().isEmpty();
    }

    /**
     * Binds the query id once: a blank id is ignored and an already bound id is kept.
     */
    public void bindQueryId(String queryId) {
        // The stored id is trimmed, so binding " q1 " stores "q1". A second call with another id
        // changes nothing.
        if (!hasBoundQueryId() && queryId != null && !queryId.trim().isEmpty()) {
            this.queryId = queryId.trim();
        }
    }

    /**
     * A blank thread id is ignored, so a later event without one keeps the earlier value.
     * mergeRunId and mergeFinalAnswer follow the same rule.
     */
    public void mergeThreadId(String threadId) {
        if (isNotBlank(threadId)) {
            this.threadId = threadId;
        }
    }

    public void mergeRunId(String runId) {
        if (isNotBlank(runId)) {
            this.runId = runId;
        }
    }

    public void mergeFinalAnswer(String finalAnswer) {
        if (isNotBlank(finalAnswer)) {
            this.finalAnswer = finalAnswer;
        }
    }

    /**
     * Null counts leave the current values unchanged.
     */
    public void mergeTokenUsage(Long inputTokens, Long outputTokens, Long totalTokens) {
        // Each count is merged on its own, so a call carrying only totalTokens leaves the input
        // and output counts as they were.
        if (inputTokens != null) {
            this.inputTokens = inputTokens;
        }
        if (outputTokens != null) {
            this.outputTokens = outputTokens;
        }
        if (totalTokens != null) {
            this.totalTokens = totalTokens;
        }
    }

    /**
     * Resets the start time and clears latency, so calling it again restarts timing on a reused
     * context.
     */
    public void markRunning() {
        this.status = MonitorStatus.RUNNING;
        this.startTimeMs = System.currentTimeMillis();
        this.latencyMs = null;
    }

    /**
     * The flag is only ever set to true; nothing in this class clears it.
     */
    public void markRunningPersisted() {
        this.runningPersisted = true;
    }

    public void markSuccess() {
        finish(MonitorStatus.SUCCESS);
    }

    /**
     * The message is stored as given, null included, before the status becomes FAILED.
     */
    public void markError(String errorMessage) {
        this.errorMessage = errorMessage;
        finish(MonitorStatus.FAILED);
    }

    public void markAborted() {
        finish(MonitorStatus.ABORTED);
    }

    /**
     * Latency is clamped at zero. For example, a start of 1000 ms and a current time of 1250 ms
     * give 250, while a clock that moved backwards gives 0 instead of a negative value. A second
     * terminal call overwrites both status and latency.
     */
    private void finish(MonitorStatus finalStatus) {
        this.status = finalStatus;
        this.latencyMs = Math.max(0L, System.currentTimeMillis() - startTimeMs);
    }

    private static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
