package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * One server-sent event: its name, its data (raw text as read, a JSONObject where that text is a
 * JSON object, or an object when built here) and its id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentCoreBridgeSseEvent {

    private String event;
    private Object data;
    private String id;

    /**
     * An "error" event carrying the message as data.
     */
    public static AgentCoreBridgeSseEvent error(String message) {
        return new AgentCoreBridgeSseEvent("error", message, null);
    }

    /**
     * A "custom" event carrying the payload as data.
     */
    public static AgentCoreBridgeSseEvent custom(Map<String, Object> payload) {
        return new AgentCoreBridgeSseEvent("custom", payload, null);
    }
}
