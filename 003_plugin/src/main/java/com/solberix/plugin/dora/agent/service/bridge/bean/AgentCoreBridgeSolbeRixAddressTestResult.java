package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * SolbeRix 地址测试结果
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeSolbeRixAddressTestResult {
    /**
     * 是否连通
     */
    private Boolean success;

    /**
     * 错误信息
     */
    @JsonProperty("error_message")
    private String errorMessage;

    /**
     * 延迟毫秒
     */
    @JsonProperty("latency_ms")
    private Integer latencyMs;

    /**
     * 插件版本号
     */
    @JsonProperty("plugin_version")
    private String pluginVersion;

    /**
     * FineAI 版本号
     */
    @JsonProperty("fine_ai_version")
    private String fineAiVersion;

    /**
     * 版本是否匹配
     */
    @JsonProperty("version_matched")
    private Boolean versionMatched;

    /**
     * 失败分类
     */
    @JsonProperty("failure_type")
    private AgentCoreBridgeSolbeRixAddressTestFailureType failureType;
}
