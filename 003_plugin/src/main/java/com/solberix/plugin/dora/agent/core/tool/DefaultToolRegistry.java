/*
 * Collects every Tool bean that ConversationContext returns, once at construction, keyed by each
 * bean's concrete class, and answers lookups from that map.
 */
package com.solberix.plugin.dora.agent.core.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class DefaultToolRegistry implements ToolRegistry {

	private final Map<Class<?>, Tool> tools;

	public DefaultToolRegistry() {
		tools = new LinkedHashMap<>();
		List<Tool> discoveredTools = ConversationContext.getBeans(Tool.class);
		for (Tool tool : discoveredTools) {
			// Keying by getClass() keeps only the last bean of a given class, and lookups by an
			// interface or superclass find nothing.
			tools.put(tool.getClass(), tool);
		}
	}

	@Override
	public <T extends Tool> T getTool(Class<T> toolClass) {
		// Matches the exact class only; an unregistered class yields null.
		return (T) tools.get(toolClass);
	}

	@Override
	public List<Tool> getAllTools() {
		// Returns a fresh copy in discovery order, so changing it leaves the registry untouched.
		return new ArrayList<>(tools.values());
	}
}
