/*
 * Read-only view of one conversation message: its role, content, timestamp, payload and owning
 * agent. The tool-call fields default to null or an empty list.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;

import java.util.Collections;
import java.util.List;

/**
 * 消息接口。
 */
@Deprecated
public interface AgentMessage {
    String getRole();

    String getContent();

    Long getTimestamp();

    Object getData();

    String getAgentId();

    default String getToolCallId() {
        return null;
    }

    default String getToolName() {
        return null;
    }

    default List<DoraLlmToolCall> getToolCalls() {
        return Collections.emptyList();
    }
}
