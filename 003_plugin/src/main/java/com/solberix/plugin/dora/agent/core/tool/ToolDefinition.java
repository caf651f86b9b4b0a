package com.solberix.plugin.dora.agent.core.tool;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 工具定义（参考 mcp 的 tool 描述）：名称、标题、描述、输入/输出 JSON Schema 与行为提示
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolDefinition {
	/**
	 * 工具唯一名称，调用时按名称匹配
	 */
	private String name;
	/**
	 * 展示用标题
	 */
	private String title;
	/**
	 * 工具描述，供模型判断何时调用
	 */
	private String description;
	/**
	 * 入参 JSON Schema
	 */
	private Map<String, Object> inputSchema;
	/**
	 * 出参 JSON Schema
	 */
	private Map<String, Object> outputSchema;
	/**
	 * 行为提示
	 */
	private ToolAnnotations annotations;
}
