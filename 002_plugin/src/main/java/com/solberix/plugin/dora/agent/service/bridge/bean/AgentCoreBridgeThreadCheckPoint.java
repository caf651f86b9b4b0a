package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * A checkpoint of a bridge thread: its state values and where it stands in the checkpoint chain.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentCoreBridgeThreadCheckPoint {

    private Values values;
    private String checkpointId;
    private String parentCheckpointId;
    private String ts;
    private Map<String, Object> metadata;
    private List<Object> pendingWrites;

    /**
     * The thread state.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Values {
    }

    /**
     * Thread data kept with the state.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ThreadData {
    }

    /**
     * A message of the thread state.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Message {
    }

    /**
     * A tool call made by an AI message.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ToolCall {
    }
}
