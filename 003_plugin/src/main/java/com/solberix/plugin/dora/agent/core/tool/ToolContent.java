package com.solberix.plugin.dora.agent.core.tool;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 工具执行结果中的一段内容（参考 mcp 的 content 项：type + text）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolContent {
	/**
	 * 内容类型，文本内容为 "text"
	 */
	private String type;
	/**
	 * 文本内容
	 */
	private String text;

	public static ToolContent text(String text) {
		return new ToolContent("text", text);
	}
}
