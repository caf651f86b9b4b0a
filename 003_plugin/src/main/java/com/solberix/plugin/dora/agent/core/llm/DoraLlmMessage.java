/*
 * Holds one chat message: role, content, and tool call fields for tool replies and assistant
 * requests.
 */
package com.solberix.plugin.dora.agent.core.llm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraLlmMessage {
    private String role;
    private String content;
    private String toolCallId;
    private String toolName;
    /**
     * The builder default keeps toolCalls an empty list rather than null when it is not set.
     */
    @Builder.Default
    private List<DoraLlmToolCall> toolCalls = new ArrayList<>();
}
