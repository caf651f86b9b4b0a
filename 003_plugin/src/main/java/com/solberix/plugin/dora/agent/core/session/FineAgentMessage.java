/*
 * Mutable chat message record with a role, text, optional structured data and tool-call fields.
 * Lombok supplies the builder, the constructors and the setters. The static factories build one
 * message per role: "user", "assistant", "system" and "tool". Each factory comes in a form with an
 * agent ID and a form without one, in which case the agent ID stays null. The builder defaults
 * stamp each message with the build time and give it an empty, mutable tool-call list.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Deprecated
public class FineAgentMessage implements AgentMessage {

    /**
     * Agent ID
     */
    private String agentId;
    
    private String role;
    
    private String content;
    
    /**
     * When the builder is not given a timestamp, it stamps the message with the current epoch
     * milliseconds at the moment build() runs.
     */
    @Builder.Default
    private Long timestamp = defaultTimestamp();
    
    // 结构化数据，用于表达额外信息
    private Object data;
    
    /**
     * On "tool" messages this ties the result back to the assistant tool call it answers.
     */
    private String toolCallId;
    
    private String toolName;
    
    /**
     * With the builder, messages that set no tool calls get a fresh empty list rather than null,
     * so callers can iterate or add without a null check.
     */
    @Builder.Default
    private List<DoraLlmToolCall> toolCalls = defaultToolCalls();
    
    @Override
    public String getRole() {
        return role;
    }
    
    @Override
    public String getContent() {
        return content;
    }
    
    @Override
    public Long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public Object getData() {
        return data;
    }
    
    /**
     * Leaves agentId null, which toString then prints as "null".
     */
    public static AgentMessage user(String content) {
        return FineAgentMessage.builder()
                .role("user")
                .content(content)
                .build();
    }

    public static AgentMessage user(String agentId, String content) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("user")
                .content(content)
                .build();
    }
    
    public static AgentMessage assistant(String content) {
        return FineAgentMessage.builder()
                .role("assistant")
                .content(content)
                .build();
    }

    public static AgentMessage assistant(String agentId, String content) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("assistant")
                .content(content)
                .build();
    }
    
    /**
     * Copies the given list, so later changes to the caller's list do not alter the message, and
     * turns null into an empty list.
     */
    public static AgentMessage assistantWithToolCalls(String agentId, String content, List<DoraLlmToolCall> toolCalls) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("assistant")
                .content(content)
                .toolCalls(toolCalls == null ? new ArrayList<>() : new ArrayList<>(toolCalls))
                .build();
    }

    
    public static AgentMessage system(String content) {
        return FineAgentMessage.builder()
                .role("system")
                .content(content)
                .build();
    }

    public static AgentMessage system(String agentId, String content) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("system")
                .content(content)
                .build();
    }
    
    public static AgentMessage tool(String content) {
        return FineAgentMessage.builder()
                .role("tool")
                .content(content)
                .build();
    }

    public static AgentMessage tool(String agentId, String content) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("tool")
                .content(content)
                .build();
    }

    /**
     * Only this overload sets toolCallId and toolName; the other tool factories leave both null.
     */
    public static AgentMessage tool(String agentId, String content, String toolCallId, String toolName) {
        return FineAgentMessage.builder()
                .agentId(agentId)
                .role("tool")
                .content(content)
                .toolCallId(toolCallId)
                .toolName(toolName)
                .build();
    }
    
    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public String getToolCallId() {
        return toolCallId;
    }

    @Override
    public String getToolName() {
        return toolName;
    }

    @Override
    public List<DoraLlmToolCall> getToolCalls() {
        return toolCalls;
    }
    
    /**
     * Example: agentId "a1", role "user", content "hi" and timestamp 123 give "[a1][user] hi
     * (timestamp: 123)". A null timestamp prints as "null" instead of throwing.
     */
    @Override
    public String toString() {
        return String.format("[%s][%s] %s (timestamp: %d)", this.agentId, role, content, timestamp);
    }

    private static Long defaultTimestamp() {
        return System.currentTimeMillis();
    }

    private static List<DoraLlmToolCall> defaultToolCalls() {
        return new ArrayList<>();
    }
}
