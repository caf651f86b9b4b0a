/*
 * Result of running a scheduled push, read from JSON whose snake_case keys the Jackson annotations
 * map onto camelCase fields, with accessors from Lombok.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class AgentCoreBridgeScheduledPushExecuteResult {
    /**
     * Each annotation gives the JSON key, and unannotated fields such as matched and content use
     * their own names.
     */
    @JsonProperty("task_id")
    private String taskId;
    @JsonProperty("execution_id")
    private String executionId;
    @JsonProperty("source_thread_id")
    private String sourceThreadId;
    @JsonProperty("source_run_id")
    private String sourceRunId;
    @JsonProperty("source_query_id")
    private String sourceQueryId;
    @JsonProperty("query_status")
    private String queryStatus;
    @JsonProperty("reply_status")
    private String replyStatus;
    /**
     * Boxed, so it stays null rather than false when the JSON omits it.
     */
    private Boolean matched;
    private String content;
    @JsonProperty("error_message")
    private String errorMessage;
    private AgentCoreBridgeTokenUsage usage;
    /**
     * Holds one outcome per target and stays null when the JSON has no targets key.
     */
    private List<AgentCoreBridgeScheduledPushTargetResult> targets;
}
