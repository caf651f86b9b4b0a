package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * A thread message as the UI shows it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeDisplayMessage {

    private String id;
    private String type;
    private String name;
    private Object content;
    private String toolCallId;
    private String status;
    private List<ToolCall> toolCalls;
    private List<ToolCall> invalidToolCalls;
    private Map<String, Object> additionalKwargs;
    private Map<String, Object> responseMetadata;

    /**
     * A tool call made by an AI message.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ToolCall {
    }
}
