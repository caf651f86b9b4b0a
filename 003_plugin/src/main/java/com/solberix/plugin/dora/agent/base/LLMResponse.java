/*
 * Holds one model reply: text plus tool calls as untyped maps, either left null when the builder
 * does not set it.
 */
package com.solberix.plugin.dora.agent.base;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * {@link LLMClient} 的一次回复：文本内容与模型请求的工具调用。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMResponse {
    private String content;
    private List<Map<String, Object>> toolCalls;
}
