/*
 * Stateless static helpers for the LLM gateway: they clean up message and tool lists before they
 * reach a model, and write Server-Sent Events named chunk, done and error to a Spring SseEmitter.
 * resolveMessages and resolveTools return a new list even for null input, dropping entries that
 * cannot be sent. The error helper also completes the emitter, while the done helper only sends
 * its event, so after a done event the caller must call complete() itself.
 */
package com.solberix.plugin.dora.agent.service.llm.impl;

import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmTool;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.List;

public final class DoraLlmGatewaySupport {

    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";
    private static final String ROLE_TOOL = "tool";
    /**
     * Maximum number of characters per chunk event in sendChunkEvents; a 45-character content is
     * sent as three events of 20, 20 and 5 characters.
     */
    private static final int STREAM_CHUNK_SIZE = 20;

    private static final String SSE_EVENT_CHUNK = "chunk";
    private static final String SSE_EVENT_DONE = "done";
    private static final String SSE_EVENT_ERROR = "error";

    private DoraLlmGatewaySupport() {
    }

    /**
     * Null or empty input gives an empty list, null entries are skipped, and the role is
     * normalized; content becomes "" when null and is trimmed otherwise.
     */
    public static List<DoraLlmMessage> resolveMessages(List<DoraLlmMessage> messages) {
        List<DoraLlmMessage> resolvedMessages = new ArrayList<>();
        if (messages == null || messages.isEmpty()) {
            return resolvedMessages;
        }
        for (DoraLlmMessage message : messages) {
            if (message == null) {
                continue;
            }
            String normalizedRole = normalizeRole(message.getRole());
            String content = message.getContent();
            boolean hasToolCalls = message.getToolCalls() != null && !message.getToolCalls().isEmpty();
            // A message is dropped only when its content is blank, it has no tool calls and its
            // role is not tool: an assistant message with content "  " and no calls is dropped,
            // but the same message with one tool call is kept with content "". A tool message is
            // kept even when its content is blank.
            if (isBlank(content) && !hasToolCalls && !ROLE_TOOL.equals(normalizedRole)) {
                continue;
            }
            // The tool-call list is copied into a new list, so adding to or removing from the
            // caller's list later does not change the resolved message.
            List<DoraLlmToolCall> toolCalls = hasToolCalls
                    ? new ArrayList<>(message.getToolCalls())
                    : new ArrayList<>();
            resolvedMessages.add(DoraLlmMessage.builder()
                    .role(normalizedRole)
                    .content(content == null ? "" : content.trim())
                    .toolCallId(message.getToolCallId())
                    .toolName(message.getToolName())
                    .toolCalls(toolCalls)
                    .build());
        }
        return resolvedMessages;
    }

    public static List<DoraLlmTool> resolveTools(List<DoraLlmTool> tools) {
        List<DoraLlmTool> resolvedTools = new ArrayList<>();
        if (tools == null || tools.isEmpty()) {
            return resolvedTools;
        }
        for (DoraLlmTool tool : tools) {
            // Tools that are null or have a blank name are skipped; the name is trimmed, while the
            // description and parameter schema are passed on as they are.
            if (tool == null || isBlank(tool.getName())) {
                continue;
            }
            resolvedTools.add(DoraLlmTool.builder()
                    .name(tool.getName().trim())
                    .description(tool.getDescription())
                    .parametersJsonSchema(tool.getParametersJsonSchema())
                    .build());
        }
        return resolvedTools;
    }

    /**
     * Content must not be null. Empty content sends no event, and an exception from send stops the
     * loop, so the remaining chunks are not sent.
     */
    public static void sendChunkEvents(SseEmitter sseEmitter, String content) throws Exception {
        int start = 0;
        while (start < content.length()) {
            int end = Math.min(start + STREAM_CHUNK_SIZE, content.length());
            String chunk = content.substring(start, end);
            sseEmitter.send(SseEmitter.event()
                    .name(SSE_EVENT_CHUNK)
                    .data(chunk));
            start = end;
        }
    }

    /**
     * Sends a done event with the fixed data "completed".
     */
    public static void sendDoneEvent(SseEmitter sseEmitter) throws Exception {
        sseEmitter.send(SseEmitter.event()
                .name(SSE_EVENT_DONE)
                .data("completed"));
    }

    /**
     * A failure while sending the error event is only logged, so complete() is still reached.
     */
    public static void sendErrorAndComplete(SseEmitter sseEmitter, String errorMessage) {
        try {
            sseEmitter.send(SseEmitter.event()
                    .name(SSE_EVENT_ERROR)
                    .data(errorMessage));
        } catch (Exception sendException) {
            FineLoggerFactory.getLogger().error("[DoraLLM] send SSE error event failed", sendException);
        }
        sseEmitter.complete();
    }

    /**
     * Matching ignores case and surrounding spaces, so " Assistant " becomes "assistant"; a blank
     * role or any role other than system, assistant or tool, such as "function", becomes "user".
     */
    private static String normalizeRole(String role) {
        if (isBlank(role)) {
            return ROLE_USER;
        }
        String lowerRole = role.trim().toLowerCase();
        if (ROLE_SYSTEM.equals(lowerRole) || ROLE_ASSISTANT.equals(lowerRole) || ROLE_TOOL.equals(lowerRole)) {
            return lowerRole;
        }
        return ROLE_USER;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
