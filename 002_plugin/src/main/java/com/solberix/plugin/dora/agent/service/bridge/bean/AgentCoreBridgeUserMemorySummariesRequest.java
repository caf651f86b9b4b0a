package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Builder;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 用户记忆总结请求。
 */
@Data
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeUserMemorySummariesRequest {
    /** 用户总结 */
    @Builder.Default
    private Map<String, AgentCoreBridgeUserMemorySummarySection> user = new LinkedHashMap<String, AgentCoreBridgeUserMemorySummarySection>();
    /** 历史总结 */
    @Builder.Default
    private Map<String, AgentCoreBridgeUserMemorySummarySection> history = new LinkedHashMap<String, AgentCoreBridgeUserMemorySummarySection>();
}
