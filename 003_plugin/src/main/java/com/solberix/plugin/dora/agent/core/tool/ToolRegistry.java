/*
 * Contract for fetching a tool by its class and listing every registered tool.
 */
package com.solberix.plugin.dora.agent.core.tool;

import java.util.List;

/**
 * 工具注册表
 */
public interface ToolRegistry {
	<T extends Tool> T getTool(Class<T> toolClass);
	List<Tool> getAllTools();
}
