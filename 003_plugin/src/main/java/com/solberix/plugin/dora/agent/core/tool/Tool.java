package com.solberix.plugin.dora.agent.core.tool;

import com.solberix.plugin.dora.agent.core.session.SkillContext;

import java.util.Locale;

/**
 * 工具接口 通过 {@link AutoBind} 自动注册到 {@link ToolRegistry} (参考 mcp 的实现)
 *
 */
public interface Tool {
	ToolDefinition getDefinition(Locale locale);
	ToolResult call(ToolCallRequest request, SkillContext skillContext);
}
