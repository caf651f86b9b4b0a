/*
 * Holds a thread message as Jackson reads it for display. @JsonProperty maps the snake_case wire
 * names, and unknown fields are skipped so extra reply fields still parse.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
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
    /**
     * Untyped, so Jackson keeps whatever JSON value arrives: a string, a list or a map; readers
     * must check its type.
     */
    private Object content;
    @JsonProperty("tool_call_id")
    private String toolCallId;
    private String status;
    @JsonProperty("tool_calls")
    private List<ToolCall> toolCalls;
    @JsonProperty("invalid_tool_calls")
    private List<ToolCall> invalidToolCalls;
    @JsonProperty("additional_kwargs")
    private Map<String, Object> additionalKwargs;
    @JsonProperty("response_metadata")
    private Map<String, Object> responseMetadata;

    /**
     * A tool call made by an AI message.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ToolCall {
        private String id;
        private String name;
        private String type;
        /**
         * Unlike the checkpoint ToolCall, args has no default map and stays null when the reply
         * omits it.
         */
        private Object args;
        private Object error;
    }
}
