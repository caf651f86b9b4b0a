/*
 * Rebuilds a message history so that each assistant message with tool calls is followed by one
 * tool message per call that has an id, in call order. Tool messages are kept only when they
 * directly follow such an assistant message and their call id matches. Stray tool messages
 * anywhere else are dropped, and calls without a matching result get a synthetic failure result.
 * Null messages are skipped, other messages pass through unchanged, and the patched and dropped
 * counts are logged when either is nonzero.
 */
package com.solberix.plugin.dora.agent.core;

import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import com.solberix.plugin.dora.agent.core.session.AgentMessage;
import com.solberix.plugin.dora.agent.core.session.FineAgentMessage;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 修复历史消息里悬挂的 tool_call/tool_result 配对。
 */
@Deprecated
final class ToolCallMessageSanitizer {

    /**
     * JSON body given to each synthesized tool result that stands in for a call with no matching
     * result.
     */
    private static final String TOOL_NOT_EXECUTED_PAYLOAD = "{\"success\":false,\"errorMessage\":\"Tool was not executed\"}";

    private ToolCallMessageSanitizer() {
    }

    static List<AgentMessage> sanitize(final String agentId, final List<AgentMessage> messages) {
        // Null or empty input is returned as is, not copied.
        if (messages == null || messages.isEmpty()) {
            return messages;
        }
        List<AgentMessage> sanitized = new ArrayList<AgentMessage>();
        int patchedCount = 0;
        int droppedCount = 0;
        for (int i = 0; i < messages.size(); i++) {
            AgentMessage current = messages.get(i);
            if (current == null) {
                continue;
            }
            // Reached only for tool messages not consumed by a preceding assistant block, so each
            // such orphan counts as dropped.
            if ("tool".equals(current.getRole())) {
                droppedCount++;
                continue;
            }
            if ("assistant".equals(current.getRole())
                    && current.getToolCalls() != null
                    && !current.getToolCalls().isEmpty()) {
                // 只复制紧跟在本轮 tool calls 之后的连续 tool 消息；不连续的 tool 消息会被丢弃。
                sanitized.add(current);
                List<AgentMessage> contiguousToolMessages = new ArrayList<AgentMessage>();
                int sequentialIndex = i + 1;
                while (sequentialIndex < messages.size()) {
                    AgentMessage candidate = messages.get(sequentialIndex);
                    if (candidate == null || !"tool".equals(candidate.getRole())) {
                        break;
                    }
                    contiguousToolMessages.add(candidate);
                    sequentialIndex++;
                }
                for (DoraLlmToolCall toolCall : current.getToolCalls()) {
                    if (toolCall == null || toolCall.getId() == null) {
                        continue;
                    }
                    // Results are emitted in tool-call order, not in the order they arrived; e.g.
                    // calls a, b followed by results b, x give assistant, patched a, b, and x is
                    // counted as dropped.
                    AgentMessage toolResult = findToolMessage(contiguousToolMessages, toolCall.getId());
                    if (toolResult != null) {
                        sanitized.add(toolResult);
                    } else {
                        patchedCount++;
                        sanitized.add(FineAgentMessage.tool(
                                agentId,
                                TOOL_NOT_EXECUTED_PAYLOAD,
                                toolCall.getId(),
                                toolCall.getName()
                        ));
                    }
                }
                droppedCount += countUnmatched(contiguousToolMessages, current.getToolCalls());
                // 主动推进外层 for 的 i，避免下一轮再次扫描 contiguous tool 区域。
                i = sequentialIndex - 1;
                continue;
            }
            sanitized.add(current);
        }
        if (patchedCount > 0 || droppedCount > 0) {
            FineLoggerFactory.getLogger()
                    .info("Sanitized tool-call history, patched={}, dropped={}", patchedCount, droppedCount);
        }
        return sanitized;
    }

    private static AgentMessage findToolMessage(final List<AgentMessage> toolMessages, final String toolCallId) {
        for (AgentMessage toolMessage : toolMessages) {
            // Returns the first match, so if two contiguous results share one id, the later one is
            // not emitted.
            if (toolMessage != null && toolCallId.equals(toolMessage.getToolCallId())) {
                return toolMessage;
            }
        }
        return null;
    }

    private static int countUnmatched(final List<AgentMessage> toolMessages, final List<DoraLlmToolCall> toolCalls) {
        int count = 0;
        for (AgentMessage toolMessage : toolMessages) {
            // Results without a call id can never be matched and are counted as dropped.
            if (toolMessage == null || toolMessage.getToolCallId() == null) {
                count++;
                continue;
            }
            boolean matched = false;
            for (DoraLlmToolCall toolCall : toolCalls) {
                if (toolCall != null && toolMessage.getToolCallId().equals(toolCall.getId())) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                count++;
            }
        }
        return count;
    }
}
