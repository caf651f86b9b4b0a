/*
 * Holds a tool call's outcome as content items, an optional structured summary and an error flag,
 * with factories for the usual cases.
 */
package com.solberix.plugin.dora.agent.core.tool;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolResult {
	/**
	 * 工具执行的内容信息
	 */
	@Builder.Default
	private List<ToolContent> content = new ArrayList<>();
	/**
	 * 工具总结输出
	 */
	private Object structuredContent;
	/**
	 * 是否为错误消息
	 */
	@Builder.Default
	private boolean error = false;


	/**
	 * A null content list becomes an empty list, so this factory never leaves content null.
	 */
	public static ToolResult success(Object summary, List<ToolContent> content) {
		return ToolResult.builder()
				.structuredContent(summary)
				.content(content != null ? content : new ArrayList<>())
				.error(false)
				.build();
	}

	/**
	 * Wraps the text in a one-element immutable list and leaves structuredContent null.
	 */
	public static ToolResult successText(String text) {
		return ToolResult.builder()
				.content(Collections.singletonList(ToolContent.text(text)))
				.error(false)
				.build();
	}


	/**
	 * Built like successText but with error set, so failures are told apart by the flag rather
	 * than the content.
	 */
	public static ToolResult failure(String errorMessage) {
		return ToolResult.builder()
				.content(Collections.singletonList(ToolContent.text(errorMessage)))
				.error(true)
				.build();
	}
}
