package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A checkpoint of a bridge thread: its state values and where it stands in the checkpoint chain.
 * The wire names are snake_case.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThreadCheckPoint {

    private Values values;
    @JsonProperty("checkpoint_id")
    private String checkpointId;
    @JsonProperty("parent_checkpoint_id")
    private String parentCheckpointId;
    private String ts;
    private Map<String, Object> metadata;
    @JsonProperty("pending_writes")
    private List<Object> pendingWrites;

    /**
     * The thread state: its messages, produced artifacts and plan steps.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Values {
        private List<Message> messages;
        private List<String> artifacts;
        private List<Object> steps;
        @JsonProperty("thread_data")
        private ThreadData threadData;
    }

    /**
     * Thread data kept with the state; only passed through.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ThreadData {
    }

    /**
     * A message of the thread state. Content is text or a list of content parts.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
        private String id;
        private String type;
        private String name;
        private Object content;
        @JsonProperty("tool_call_id")
        private String toolCallId;
        @JsonProperty("tool_calls")
        private List<ToolCall> toolCalls;
        @JsonProperty("additional_kwargs")
        private Map<String, Object> additionalKwargs;
    }

    /**
     * A tool call made by an AI message.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ToolCall {
        private String id;
        private String name;
        private String type;
        private Map<String, Object> args = new LinkedHashMap<>();
        private Object error;
    }
}
