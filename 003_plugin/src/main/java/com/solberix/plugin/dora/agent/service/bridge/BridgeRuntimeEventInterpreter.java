/*
 * Turns streamed bridge SSE events into monitoring data on one BridgeMonitorRunDetail per
 * AgentContext, kept in its runtime context under "bridgeMonitorDetail". handle finds or creates
 * that detail, fills in the monitor log id and the thread id, then apply dispatches on the event
 * name. A metadata event sets the run id, and a messages event feeds answer chunks or whole
 * messages. A values or custom payload is cut down to the current turn and scanned for messages
 * and tool calls. An end event merges token usage and logs a preview of the final answer; payloads
 * may arrive as parsed fastjson values or as JSON text.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.monitor.BridgeMonitorRunDetail;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@AutoBind
public class BridgeRuntimeEventInterpreter {

    /**
     * Maximum length of the whitespace-collapsed answer preview in the log, e.g. a 5000-character
     * answer is logged as its first 4000 characters plus "...".
     */
    private static final int LLM_OUTPUT_LOG_PREVIEW_LIMIT = 4000;

    /**
     * Returns silently if any argument is null; reuses the detail from earlier events of the same
     * context, so state builds up across the stream.
     */
    public void handle(AgentCoreBridgeSseEvent event, AgentInput agentInput, AgentContext context) {
        if (event == null || agentInput == null || context == null) {
            return;
        }
        BridgeMonitorRunDetail detail = resolveDetail(context, agentInput);
        // Set again on every event, so a monitor log id that appears later is picked up; null when
        // the context has no monitor context.
        detail.setMonitorLogId(context.getMonitorContext() == null ? null : context.getMonitorContext().getMonitorLogId());
        // Backfills the thread id with the session id when it is missing or empty.
        if (detail.getThreadId() == null || detail.getThreadId().isEmpty()) {
            detail.setThreadId(agentInput.getSessionId());
        }
        // Parse or adaptation errors are logged here instead of reaching the caller, so a
        // malformed payload does not break event handling.
        try {
            apply(detail, event);
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error("Bridge monitor detail adaptation failed, sessionId={}", agentInput.getSessionId(), exception);
        }
    }

    /**
     * Unknown event names are ignored; it can also be called directly with a detail that is not
     * stored in any context.
     */
    public void apply(BridgeMonitorRunDetail detail, AgentCoreBridgeSseEvent event) {
        if (detail == null || event == null) {
            return;
        }
        String eventName = event.getEvent();
        if ("metadata".equals(eventName)) {
            applyMetadata(detail, event.getData());
            return;
        }
        if ("messages".equals(eventName)) {
            applyMessages(detail, event.getData());
            return;
        }
        if ("end".equals(eventName)) {
            applyEndPayload(detail, event.getData());
            return;
        }
        if ("values".equals(eventName) || "custom".equals(eventName)) {
            applyGenericPayload(detail, event.getData());
        }
    }

    private void applyMetadata(BridgeMonitorRunDetail detail, Object rawData) {
        JSONObject data = parseObject(rawData);
        if (data == null) {
            return;
        }
        // A missing or empty run_id leaves any earlier run id in place.
        String runId = data.getString("run_id");
        if (runId != null && !runId.isEmpty()) {
            detail.setRunId(runId);
        }
    }

    /**
     * Creates the detail only when the context has none yet; query and session ids are seeded only
     * at creation, and later human messages can overwrite the query id.
     */
    private BridgeMonitorRunDetail resolveDetail(AgentContext context, AgentInput agentInput) {
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail) context.getRuntimeContext("bridgeMonitorDetail");
        if (detail != null) {
            return detail;
        }
        BridgeMonitorRunDetail created = new BridgeMonitorRunDetail();
        if (context.getMonitorContext() != null) {
            created.setQueryId(context.getMonitorContext().getQueryId());
        }
        created.setSessionId(agentInput.getSessionId());
        created.setThreadId(agentInput.getSessionId());
        context.putRuntimeContext("bridgeMonitorDetail", created);
        return created;
    }

    private void applyMessages(BridgeMonitorRunDetail detail, Object rawData) {
        JSONArray array = parseArray(rawData);
        if (array == null || array.isEmpty()) {
            return;
        }
        // Streaming token chunks come as an array whose first element is typed AIMessageChunk, and
        // only that element is read; any other array is treated as a list of full messages.
        if (isAiChunkPayload(array)) {
            applyAiChunkPayload(detail, array);
            return;
        }
        for (Object item : array) {
            if (item instanceof JSONObject) {
                applyMessageObject(detail, (JSONObject) item);
            }
        }
    }

    private void applyGenericPayload(BridgeMonitorRunDetail detail, Object rawData) {
        JSONObject object = parseObject(rawData);
        if (object == null) {
            return;
        }
        // Snapshot messages are limited to the current turn so earlier turns' answers and tools
        // are not counted again.
        Object messages = object.get("messages");
        if (messages instanceof JSONArray) {
            for (JSONObject message : sliceCurrentTurnMessages(detail, (JSONArray) messages)) {
                applyMessageObject(detail, message);
            }
        }
        JSONArray toolCalls = object.getJSONArray("tool_calls");
        if (toolCalls != null) {
            for (Object item : toolCalls) {
                if (item instanceof JSONObject) {
                    applyToolCall(detail, (JSONObject) item);
                }
            }
        }
        // An object carrying a name is itself treated as a single tool call.
        if (object.containsKey("name")) {
            applyToolCall(detail, object);
        }
    }

    private void applyEndPayload(BridgeMonitorRunDetail detail, Object rawData) {
        JSONObject data = parseObject(rawData);
        if (data == null) {
            return;
        }
        JSONObject usage = data.getJSONObject("usage");
        // Without usage the answer is still logged, so an end event without token counts still
        // produces the log line.
        if (usage == null) {
            logLlmOutput(detail);
            return;
        }
        // Each count is null when absent or not numeric, e.g. both 12 and "12" become 12L.
        detail.mergeTokenUsage(
                parseLong(usage.get("input_tokens")),
                parseLong(usage.get("output_tokens")),
                parseLong(usage.get("total_tokens"))
        );
        logLlmOutput(detail);
    }

    /**
     * Human messages set the turn's query id, ai messages pass their content on as answer text,
     * and tool messages record their own name; any other type is checked for a nested tool_calls
     * list.
     */
    private void applyMessageObject(BridgeMonitorRunDetail detail, JSONObject message) {
        String type = message.getString("type");
        if ("human".equals(type)) {
            bindHumanQueryId(detail, message.getString("id"));
            return;
        }
        if ("ai".equals(type)) {
            detail.mergeFinalAnswer(extractText(message.get("content")));
            return;
        }
        if ("tool".equals(type)) {
            applyToolCall(detail, message);
            return;
        }
        JSONArray toolCalls = message.getJSONArray("tool_calls");
        if (toolCalls == null) {
            return;
        }
        for (Object item : toolCalls) {
            if (item instanceof JSONObject) {
                applyToolCall(detail, (JSONObject) item);
            }
        }
    }

    private boolean isAiChunkPayload(JSONArray array) {
        if (array.isEmpty() || !(array.get(0) instanceof JSONObject)) {
            return false;
        }
        String type = ((JSONObject) array.get(0)).getString("type");
        return "AIMessageChunk".equals(type);
    }

    private void applyAiChunkPayload(BridgeMonitorRunDetail detail, JSONArray array) {
        JSONObject message = array.getJSONObject(0);
        if (message == null) {
            return;
        }
        detail.appendAnswerChunk(message.getString("id"), extractText(message.get("content")));
    }

    /**
     * Returns the slice from the current turn's human message up to, but not including, the next
     * human message. Example with no id on the detail: [h1, ai, h2, tool, ai] takes h2 as the last
     * human message, locks it and returns [h2, tool, ai].
     */
    private List<JSONObject> sliceCurrentTurnMessages(BridgeMonitorRunDetail detail, JSONArray messages) {
        String currentTurnHumanMessageId = detail.getCurrentTurnHumanMessageId();
        if (currentTurnHumanMessageId == null || currentTurnHumanMessageId.isEmpty()) {
            currentTurnHumanMessageId = findLastHumanMessageId(messages);
            detail.lockCurrentTurnHumanMessageId(currentTurnHumanMessageId);
        }
        bindHumanQueryId(detail, currentTurnHumanMessageId);
        // Without a human message there is no turn boundary, so nothing is applied.
        if (currentTurnHumanMessageId == null || currentTurnHumanMessageId.isEmpty()) {
            return Collections.emptyList();
        }
        List<JSONObject> result = new ArrayList<>();
        boolean inCurrentTurn = false;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null) {
                continue;
            }
            if (!inCurrentTurn) {
                if (!currentTurnHumanMessageId.equals(message.getString("id"))) {
                    continue;
                }
                inCurrentTurn = true;
            }
            // Entries carrying the turn's own id are kept rather than treated as a new turn.
            if (currentTurnHumanMessageId.equals(message.getString("id"))) {
                result.add(message);
                continue;
            }
            // The next human message starts another turn and ends the slice.
            if ("human".equals(message.getString("type"))) {
                break;
            }
            result.add(message);
        }
        return result;
    }

    private String findLastHumanMessageId(JSONArray messages) {
        // Scans backwards so the newest human message wins; returns null when there is none.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null) {
                continue;
            }
            if ("human".equals(message.getString("type"))) {
                return message.getString("id");
            }
        }
        return null;
    }

    private void applyToolCall(BridgeMonitorRunDetail detail, JSONObject object) {
        if (object == null) {
            return;
        }
        // Trimmed and lower-cased so " Search " and "search" count as the same tool; a missing
        // name is passed on as null.
        String toolName = normalizeToolName(object.getString("name"));
        detail.addDetectedTool(toolName);
    }

    private String normalizeToolName(String toolName) {
        return toolName == null ? null : toolName.trim().toLowerCase();
    }

    private void bindHumanQueryId(BridgeMonitorRunDetail detail, String humanMessageId) {
        if (detail == null || humanMessageId == null || humanMessageId.isEmpty()) {
            return;
        }
        // The human message id serves both as the turn marker and as the query id.
        detail.lockCurrentTurnHumanMessageId(humanMessageId);
        detail.setQueryId(humanMessageId);
    }

    /**
     * Accepts an already parsed object, or text that starts with "{" after trimming; anything else
     * gives null, and invalid JSON throws up to handle's catch.
     */
    private JSONObject parseObject(Object rawData) {
        if (rawData instanceof JSONObject) {
            return (JSONObject) rawData;
        }
        if (rawData instanceof String) {
            String text = ((String) rawData).trim();
            if (text.startsWith("{")) {
                return JSON.parseObject(text);
            }
        }
        return null;
    }

    /**
     * Same rules as parseObject, for text that starts with "[".
     */
    private JSONArray parseArray(Object rawData) {
        if (rawData instanceof JSONArray) {
            return (JSONArray) rawData;
        }
        if (rawData instanceof String) {
            String text = ((String) rawData).trim();
            if (text.startsWith("[")) {
                return JSON.parseArray(text);
            }
        }
        return null;
    }

    /**
     * Non-numeric strings and other types give null; fractional numbers are truncated by
     * longValue, e.g. 12.7 becomes 12.
     */
    private Long parseLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Content may be a string, or a list of parts whose text fields or raw values are joined, e.g.
     * [{"text":"Hi"},{"type":"image"}," there"] gives "Hi there". Any other value is serialized as
     * JSON.
     */
    private String extractText(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof JSONArray) {
            JSONArray contentArray = (JSONArray) content;
            StringBuilder builder = new StringBuilder();
            for (Object item : contentArray) {
                if (item instanceof JSONObject) {
                    String text = ((JSONObject) item).getString("text");
                    if (text != null) {
                        builder.append(text);
                    }
                } else if (item != null) {
                    builder.append(item);
                }
            }
            return builder.toString();
        }
        return JSON.toJSONString(content);
    }

    /**
     * Logs only when a non-empty final answer exists, reporting the full length alongside the
     * truncated preview.
     */
    private void logLlmOutput(BridgeMonitorRunDetail detail) {
        if (detail == null || detail.getFinalAnswer() == null || detail.getFinalAnswer().isEmpty()) {
            return;
        }
        String answer = detail.getFinalAnswer();
        FineLoggerFactory.getLogger().info(
                "LLM output, sessionId={}, threadId={}, runId={}, queryId={}, contentChars={}, contentPreview={}",
                detail.getSessionId(),
                detail.getThreadId(),
                detail.getRunId(),
                detail.getQueryId(),
                answer.length(),
                truncateForLog(answer));
    }

    private String truncateForLog(String value) {
        if (value == null) {
            return null;
        }
        // Newlines and runs of whitespace become single spaces so the preview stays on one log
        // line.
        String normalized = value.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= LLM_OUTPUT_LOG_PREVIEW_LIMIT) {
            return normalized;
        }
        return normalized.substring(0, LLM_OUTPUT_LOG_PREVIEW_LIMIT) + "...";
    }
}
