/*
 * Carries the thread id, context map, agent configuration and MCP headers for one agent run.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

import java.util.Map;

/**
 * Agent执行上下文。
 */
@Data
@Builder
public class ImAgentRunContextDTO {
    private String threadId;
    private Map<String, Object> context;
    private Map<String, Object> agentConfig;
    private Map<String, String> mcpHeaders;
}
