/*
 * Holds one call request as an id, a tool name and argument text that is kept unparsed as a
 * string.
 */
package com.solberix.plugin.dora.agent.core.llm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 大模型返回的一次工具调用请求。arguments 为模型给出的 JSON 参数文本。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraLlmToolCall {
    private String id;
    private String name;
    private String arguments;
}
