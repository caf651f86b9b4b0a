/*
 * Turns the bridge SSE events of one agent run into monitoring state, held in a
 * BridgeMonitorRunDetail stored in the context's runtime map under "bridgeMonitorDetail". handle
 * fetches or creates that detail and refreshes its log and thread ids, then apply dispatches on
 * the event name. Metadata supplies the run id, messages feeds streamed AI chunks or whole
 * messages, values and custom carry message history and tool calls, and end merges token usage and
 * logs an answer preview. Across events the detail keeps the current turn's human message id,
 * which is locked once found, reused as the query id and used to cut history down to that turn.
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

/**
 * 将 bridge SSE 事件解释为运行态状态。
 */
@AutoBind
public class BridgeRuntimeEventInterpreter {

    /**
     * Maximum length of the whitespace-normalized answer written to the LLM output log; longer
     * text is cut and "..." is appended.
     */
    private static final int LLM_OUTPUT_LOG_PREVIEW_LIMIT = 4000;

    /**
     * 处理单条 bridge 事件并写入当前 runtime detail。
     */
    public void handle(AgentCoreBridgeSseEvent event, AgentInput input, AgentContext context) {
        if (event == null || input == null || context == null) {
            return;
        }
        BridgeMonitorRunDetail detail = resolveDetail(context, input);
        // Reset on every event, so it becomes null whenever the context has no monitor context.
        detail.setMonitorLogId(context.getMonitorContext() == null ? null : context.getMonitorContext().getMonitorLogId());
        if (detail.getThreadId() == null || detail.getThreadId().isEmpty()) {
            detail.setThreadId(input.getSessionId());
        }
        // Parse or adaptation errors are logged and not rethrown, so the caller can keep
        // processing later events.
        try {
            apply(detail, event);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Bridge monitor detail adaptation failed, sessionId={}", input.getSessionId(), ex);
        }
    }

    /**
     * 按 bridge 事件类型分发解释逻辑。
     */
    public void apply(BridgeMonitorRunDetail detail, AgentCoreBridgeSseEvent event) {
        if (detail == null || event == null) {
            return;
        }
        String eventName = event.getEvent();
        // Event names are compared exactly and case-sensitively; unknown names fall through and
        // change nothing.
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

    /**
     * 解析 metadata 事件并补充运行标识。
     */
    private void applyMetadata(BridgeMonitorRunDetail detail, Object rawData) {
        JSONObject jsonObject = parseObject(rawData);
        if (jsonObject == null) {
            return;
        }
        String runId = jsonObject.getString("run_id");
        if (runId != null && !runId.isEmpty()) {
            detail.setRunId(runId);
        }
    }

    /**
     * 从上下文获取或初始化当前运行的状态对象。
     */
    private BridgeMonitorRunDetail resolveDetail(AgentContext context, AgentInput input) {
        // Whatever is stored under this key must be a BridgeMonitorRunDetail, otherwise the cast
        // throws.
        BridgeMonitorRunDetail detail = (BridgeMonitorRunDetail) context.getRuntimeContext("bridgeMonitorDetail");
        if (detail != null) {
            return detail;
        }
        BridgeMonitorRunDetail created = new BridgeMonitorRunDetail();
        if (context.getMonitorContext() != null) {
            created.setQueryId(context.getMonitorContext().getQueryId());
        }
        created.setSessionId(input.getSessionId());
        created.setThreadId(input.getSessionId());
        // Storing the new detail lets later events of the same context accumulate into one object.
        context.putRuntimeContext("bridgeMonitorDetail", created);
        return created;
    }

    /**
     * 处理 Bridge 中标准的对话数组(Messages)。
     */
    private void applyMessages(BridgeMonitorRunDetail detail, Object rawData) {
        JSONArray payload = parseArray(rawData);
        if (payload == null || payload.isEmpty()) {
            return;
        }
        // When the first element is an AIMessageChunk, only that first element is read and any
        // further entries are ignored.
        if (isAiChunkPayload(payload)) {
            applyAiChunkPayload(detail, payload);
            return;
        }
        for (Object item : payload) {
            if (item instanceof JSONObject) {
                applyMessageObject(detail, (JSONObject) item);
            }
        }
    }

    /**
     * 处理 values / custom 事件中的数据结构。
     */
    private void applyGenericPayload(BridgeMonitorRunDetail detail, Object rawData) {
        // Order of steps: history messages cut to the current turn, then a top-level tool_calls
        // array, then the payload itself as a tool call if it has a "name" key.
        JSONObject jsonObject = parseObject(rawData);
        if (jsonObject == null) {
            return;
        }
        Object messages = jsonObject.get("messages");
        if (messages instanceof JSONArray) {
            for (JSONObject message : sliceCurrentTurnMessages(detail, (JSONArray) messages)) {
                applyMessageObject(detail, message);
            }
        }
        JSONArray toolCalls = jsonObject.getJSONArray("tool_calls");
        if (toolCalls != null) {
            for (Object item : toolCalls) {
                if (item instanceof JSONObject) {
                    applyToolCall(detail, (JSONObject) item);
                }
            }
        }
        if (jsonObject.containsKey("name")) {
            applyToolCall(detail, jsonObject);
        }
    }

    /**
     * 处理 SSE 流结束事件，合并其中的 Token 消耗统计。
     */
    private void applyEndPayload(BridgeMonitorRunDetail detail, Object rawData) {
        JSONObject jsonObject = parseObject(rawData);
        if (jsonObject == null) {
            return;
        }
        // Missing or unparseable counts reach mergeTokenUsage as null; the answer is logged
        // whether or not usage is present.
        JSONObject usage = jsonObject.getJSONObject("usage");
        if (usage == null) {
            logLlmOutput(detail);
            return;
        }
        detail.mergeTokenUsage(
                parseLong(usage.get("input_tokens")),
                parseLong(usage.get("output_tokens")),
                parseLong(usage.get("total_tokens"))
        );
        logLlmOutput(detail);
    }

    /**
     * 解析单个消息节点，提取查询 ID、回答和工具调用。
     */
    private void applyMessageObject(BridgeMonitorRunDetail detail, JSONObject message) {
        // Hidden messages are skipped before the type check, so hidden human messages never set
        // the query id.
        if (isHiddenMessage(message)) {
            return;
        }
        String type = message.getString("type");
        if ("human".equals(type)) {
            bindHumanQueryId(detail, message.getString("id"));
            return;
        }
        if ("ai".equals(type)) {
            // Returning here means a tool_calls array on an ai message is not read by this method;
            // only types other than human, ai and tool reach that loop.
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

    /**
     * 判断当前数据段是否为 AI 流式回复的增量块。
     */
    private boolean isAiChunkPayload(JSONArray payload) {
        if (payload.isEmpty() || !(payload.get(0) instanceof JSONObject)) {
            return false;
        }
        String type = ((JSONObject) payload.get(0)).getString("type");
        return "AIMessageChunk".equals(type);
    }

    /**
     * 将流式 AI 内容收到的片段增量追加到总回答中。
     */
    private void applyAiChunkPayload(BridgeMonitorRunDetail detail, JSONArray payload) {
        JSONObject chunk = payload.getJSONObject(0);
        if (chunk == null) {
            return;
        }
        // The chunk id is passed along with the text so the detail can tell which message each
        // fragment belongs to.
        detail.appendAnswerChunk(chunk.getString("id"), extractText(chunk.get("content")));
    }

    /**
     * 截取 Bridge 历史消息中仅属于当前会话轮次（Turn）的消息。
     */
    private List<JSONObject> sliceCurrentTurnMessages(BridgeMonitorRunDetail detail, JSONArray messages) {
        // The turn id is chosen once: if nothing is locked yet, the last visible human message in
        // this history becomes the current turn.
        String currentTurnHumanMessageId = detail.getCurrentTurnHumanMessageId();
        if (currentTurnHumanMessageId == null || currentTurnHumanMessageId.isEmpty()) {
            currentTurnHumanMessageId = findLastHumanMessageId(messages);
            detail.lockCurrentTurnHumanMessageId(currentTurnHumanMessageId);
        }
        // Binding runs even when the id was already locked, keeping the query id in step; a null
        // or empty id leaves both unchanged.
        bindHumanQueryId(detail, currentTurnHumanMessageId);
        if (currentTurnHumanMessageId == null || currentTurnHumanMessageId.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<JSONObject> result = new ArrayList<>();
        boolean inCurrentTurn = false;
        // Example: with history [H1,A1,H2,T2,hiddenH,A2,H3] and turn id H2, collection starts at
        // H2, keeps H2 and T2, skips the hidden message, keeps A2 and stops at H3, giving
        // [H2,T2,A2]. If the id never appears, the result is empty.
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
            if (isHiddenMessage(message)) {
                continue;
            }
            // The turn's own human message is kept; the next visible human message ends the slice.
            if (!currentTurnHumanMessageId.equals(message.getString("id")) && isVisibleHumanMessage(message)) {
                break;
            }
            result.add(message);
        }
        return result;
    }

    /**
     * 从后向前遍历消息历史，寻找最近一次出现的非隐藏人类输入。
     */
    private String findLastHumanMessageId(JSONArray messages) {
        // Scanning from the end finds the most recent visible human message; hidden ones are
        // passed over.
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (isVisibleHumanMessage(message)) {
                return message.getString("id");
            }
        }
        return null;
    }

    /**
     * 校验消息是否为对用户可见的真实用户输入。
     */
    private boolean isVisibleHumanMessage(JSONObject message) {
        return message != null && "human".equals(message.getString("type")) && !isHiddenMessage(message);
    }

    /**
     * 校验消息是否标记为对前端隐藏或为动态上下文提醒。
     */
    private boolean isHiddenMessage(JSONObject message) {
        if (message == null) {
            return false;
        }
        JSONObject additionalKwargs = message.getJSONObject("additional_kwargs");
        if (additionalKwargs == null) {
            return false;
        }
        // Either flag set to true hides the message; a missing flag is treated as false.
        return Boolean.TRUE.equals(additionalKwargs.getBoolean("hide_from_ui"))
                || Boolean.TRUE.equals(additionalKwargs.getBoolean("dynamic_context_reminder"));
    }

    /**
     * 记录检测到的工具名。
     */
    private void applyToolCall(BridgeMonitorRunDetail detail, JSONObject object) {
        if (object == null) {
            return;
        }
        // For example " Search " becomes "search"; a missing name stays null and is still passed
        // to addDetectedTool.
        String toolName = normalizeToolName(object.getString("name"));
        detail.addDetectedTool(toolName);
    }

    /**
     * 标准化工具名称（全小写并清除前后空格）。
     */
    private String normalizeToolName(String toolName) {
        return toolName == null ? null : toolName.trim().toLowerCase();
    }

    /**
     * 将解析到的会话轮次 ID 同时绑定为 QueryId。
     */
    private void bindHumanQueryId(BridgeMonitorRunDetail detail, String humanMessageId) {
        // Empty ids are ignored so they never overwrite an id that was locked earlier.
        if (detail == null || humanMessageId == null || humanMessageId.isEmpty()) {
            return;
        }
        detail.lockCurrentTurnHumanMessageId(humanMessageId);
        detail.setQueryId(humanMessageId);
    }

    /**
     * 解析 JSON Object 对象。
     */
    private JSONObject parseObject(Object rawData) {
        if (rawData instanceof JSONObject) {
            return (JSONObject) rawData;
        }
        if (rawData instanceof String) {
            String text = ((String) rawData).trim();
            // Text that does not start with "{" gives null instead of an error; malformed text
            // that does start with it may make the JSON parser throw, which handle catches and
            // logs.
            if (text.startsWith("{")) {
                return JSON.parseObject(text);
            }
        }
        return null;
    }

    /**
     * 解析 JSON Array 对象。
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
     * 安全将对象转为 Long 类型。
     */
    private Long parseLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractional numbers are truncated by longValue, for example 12.9 becomes 12.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // A non-numeric string gives null rather than failing the whole usage merge.
                return Long.parseLong((String) value);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * 从内容对象中提取并拼接出用于显示的文本。
     */
    private String extractText(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return (String) content;
        }
        // Object items contribute their "text" field and other non-null items their string form,
        // so [{"text":"Hi"}," there"] becomes "Hi there"; content that is neither a string nor an
        // array is serialized to JSON.
        if (content instanceof JSONArray) {
            JSONArray contentArray = (JSONArray) content;
            StringBuilder builder = new StringBuilder();
            for (Object item : contentArray) {
                if (item instanceof JSONObject) {
                    String text = ((JSONObject) item).getString("text");
                    if (text != null) {
                        builder.append(text);
                    }
                    continue;
                }
                if (item != null) {
                    builder.append(item);
                }
            }
            return builder.toString();
        }
        return JSON.toJSONString(content);
    }

    /**
     * 最终回答非空时记录本轮大模型输出日志。
     */
    private void logLlmOutput(BridgeMonitorRunDetail detail) {
        // Nothing is logged when no answer has been collected.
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
                truncateForLog(answer)
        );
    }

    /**
     * 将长文本截断，避免超长内容污染日志。
     */
    private String truncateForLog(String value) {
        if (value == null) {
            return null;
        }
        // Whitespace runs collapse to single spaces before the length check, so a 5000-character
        // answer is logged as its first 4000 normalized characters plus "...".
        String normalized = value.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= LLM_OUTPUT_LOG_PREVIEW_LIMIT) {
            return normalized;
        }
        return normalized.substring(0, LLM_OUTPUT_LOG_PREVIEW_LIMIT) + "...";
    }
}
