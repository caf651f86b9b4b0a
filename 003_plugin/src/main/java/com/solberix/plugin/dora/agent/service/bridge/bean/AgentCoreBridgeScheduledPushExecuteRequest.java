/*
 * Describes one scheduled-push execution: task, execution and agent IDs, the task, rewrite and
 * condition prompts, an untyped agent request map, the push targets and pass-through metadata.
 * Jackson maps the snake_case JSON keys onto these fields through @JsonProperty, which is placed
 * on both the field and its setter. The typed run request is kept out of JSON entirely, so it can
 * only be set from code.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@Setter
@Getter
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentCoreBridgeScheduledPushExecuteRequest {

    /**
     * Dora 侧定时任务ID
     */
    @JsonProperty("task_id")
    private String taskId;

    /**
     * Dora 侧定时任务名称
     */
    @JsonProperty("task_name")
    private String taskName;

    /**
     * Dora 侧智能体ID
     */
    @JsonProperty("agent_id")
    private String agentId;

    /**
     * Dora 侧定时任务执行ID
     */
    @JsonProperty("execution_id")
    private String executionId;

    /**
     * 原始任务描述
     */
    @JsonProperty("task_prompt")
    private String taskPrompt;

    /**
     * 内容改写提示词
     */
    @JsonProperty("content_prompt")
    private String contentPrompt;

    /**
     * 主动条件提示词
     */
    @JsonProperty("condition_prompt")
    private String conditionPrompt;

    /**
     * 是否开启主动条件
     */
    @JsonProperty("condition_enabled")
    private Boolean conditionEnabled;

    /**
     * BI 按 Dora dialect 内部RunRequest
     */
    @JsonProperty("agent_request")
    private Map<String, Object> agentRequest;

    /**
     * AgentCore Bridge 调用方构造的运行请求，不参与 JSON 序列化。
     */
    @JsonIgnore
    private AgentCoreBridgeRunRequest agentRunRequest;

    /**
     * 目标数据集和用户范围。
     */
    private List<AgentCoreBridgeScheduledPushTarget> targets;

    /**
     * 透传信息。
     */
    private Map<String, Object> metadata;

    @JsonProperty("task_id")
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @JsonProperty("task_name")
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @JsonProperty("agent_id")
    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @JsonProperty("execution_id")
    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    @JsonProperty("task_prompt")
    public void setTaskPrompt(String taskPrompt) {
        this.taskPrompt = taskPrompt;
    }

    @JsonProperty("content_prompt")
    public void setContentPrompt(String contentPrompt) {
        this.contentPrompt = contentPrompt;
    }

    @JsonProperty("condition_prompt")
    public void setConditionPrompt(String conditionPrompt) {
        this.conditionPrompt = conditionPrompt;
    }

    /**
     * This is a boxed Boolean, so if condition_enabled is absent or null in the JSON, the field
     * stays null rather than false.
     */
    @JsonProperty("condition_enabled")
    public void setConditionEnabled(Boolean conditionEnabled) {
        this.conditionEnabled = conditionEnabled;
    }

    /**
     * The map is untyped, so nested JSON objects and arrays arrive as Jackson's default map and
     * list containers.
     */
    @JsonProperty("agent_request")
    public void setAgentRequest(Map<String, Object> agentRequest) {
        this.agentRequest = agentRequest;
    }

    @JsonIgnore
    public void setAgentRunRequest(AgentCoreBridgeRunRequest agentRunRequest) {
        this.agentRunRequest = agentRunRequest;
    }

    public void setTargets(List<AgentCoreBridgeScheduledPushTarget> targets) {
        this.targets = targets;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
