/*
 * Names the tool to invoke and carries its arguments keyed by parameter name.
 */
package com.solberix.plugin.dora.agent.core.tool;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolCallRequest {
	private String toolName;
	/**
	 * Without this default the builder would leave arguments null.
	 */
	@Builder.Default
	private Map<String, Object> arguments = new HashMap<>();

}
