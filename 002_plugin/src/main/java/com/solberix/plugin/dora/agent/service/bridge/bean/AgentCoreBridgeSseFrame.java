package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.alibaba.fastjson2.JSON;

/**
 * Collects the field lines of one SSE frame. "data" lines are joined with line feeds; a single
 * space after the colon is dropped, as the SSE format says.
 */
public class AgentCoreBridgeSseFrame {

    private String event;
    private String id;
    private StringBuilder data;

    public void accept(String line) {
        if (line == null) {
            return;
        }
        int colon = line.indexOf(':');
        String field = colon < 0 ? line : line.substring(0, colon);
        String value = colon < 0 ? "" : line.substring(colon + 1);
        if (value.startsWith(" ")) {
            value = value.substring(1);
        }
        switch (field) {
            case "event":
                event = value;
                break;
            case "id":
                id = value;
                break;
            case "data":
                if (data == null) {
                    data = new StringBuilder(value);
                } else {
                    data.append('\n').append(value);
                }
                break;
            default:
                break;
        }
    }

    public boolean hasContent() {
        return event != null || data != null || id != null;
    }

    /**
     * An event without a name is a "message" event. Data that is a JSON object is handed on as a
     * JSONObject, as the callers read it as a map; other data stays raw text.
     */
    public AgentCoreBridgeSseEvent toEvent() {
        String text = data == null ? null : data.toString();
        Object payload = text != null && JSON.isValidObject(text) ? JSON.parseObject(text) : text;
        return new AgentCoreBridgeSseEvent(event == null ? "message" : event, payload, id);
    }
}
