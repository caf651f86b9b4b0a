/*
 * Lombok data class for one function declaration. The parameter schema stays as raw text rather
 * than parsed JSON.
 */
package com.solberix.plugin.dora.agent.core.llm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 提供给大模型的工具（function）描述。parametersJsonSchema 为入参 JSON Schema 的文本，空白表示无参数。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraLlmTool {
    private String name;
    private String description;
    private String parametersJsonSchema;
}
