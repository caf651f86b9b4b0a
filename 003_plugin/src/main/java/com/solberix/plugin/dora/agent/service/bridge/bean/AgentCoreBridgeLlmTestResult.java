package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * LLM 测试结果
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeLlmTestResult {
    /**
     * 全部通过标识
     */
    private Boolean success;

    /**
     * 厂商
     */
    private String provider;

    /**
     * 归一后的模型名
     */
    @JsonProperty("resolved_model_name")
    private String resolvedModelName;

    /**
     * 模型是否支持工具调用
     */
    @JsonProperty("tool_call_supported")
    private Boolean toolCallSupported;

    /**
     * 模型侧返回的首个工具名称
     */
    @JsonProperty("first_tool_name")
    private String firstToolName;

    /**
     * 错误提示
     */
    @JsonProperty("error_message")
    private String errorMessage;

    /**
     * 失败分类
     */
    @JsonProperty("failure_type")
    private AgentCoreBridgeLlmTestFailureType failureType;

    /**
     * 延迟毫秒
     */
    @JsonProperty("latency_ms")
    private Integer latencyMs;
}
