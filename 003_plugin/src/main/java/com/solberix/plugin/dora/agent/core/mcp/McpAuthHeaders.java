/*
 * Holds the header names that McpAuthHeaderBuilder.build uses for user and agent ids.
 */
package com.solberix.plugin.dora.agent.core.mcp;

public final class McpAuthHeaders {
    public static final String USER_ID = "X-User-Id";
    public static final String AGENT_ID = "X-Agent-Id";

    private McpAuthHeaders() {
    }
}
