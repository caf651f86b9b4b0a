/*
 * Builds header maps for MCP calls. build returns the user id and agent id headers named in
 * McpAuthHeaders, and resolveConfigHeaders puts a real user name into configured headers. Both
 * methods are static and keep no state.
 */
package com.solberix.plugin.dora.agent.core.mcp;

import java.util.LinkedHashMap;
import java.util.Map;

public final class McpAuthHeaderBuilder {
    private static final String FINE_USERNAME_HEADER = "fine_username";
    private static final String FINE_USERNAME_PLACEHOLDER = "${fine_username}";

    private McpAuthHeaderBuilder() {
    }

    public static Map<String, String> build(String userId, String agentId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId must not be null or empty");
        }
        if (agentId == null || agentId.isEmpty()) {
            throw new IllegalArgumentException("agentId must not be null or empty");
        }
        // The capacity of 2 matches the two entries, and LinkedHashMap keeps the user id header
        // ahead of the agent id header when iterated.
        Map<String, String> headers = new LinkedHashMap<>(2);
        headers.put(McpAuthHeaders.USER_ID, userId);
        headers.put(McpAuthHeaders.AGENT_ID, agentId);
        return headers;
    }

    /**
     * 将 headers 中 fine_username 的约定占位符解析为实际用户名。
     */
    public static Map<String, String> resolveConfigHeaders(Map<String, String> headers, String userName) {
        if (headers == null || headers.isEmpty()) {
            return headers;
        }
        // A null or whitespace-only name leaves any placeholder as it is, and the caller gets back
        // the same map it passed in, not a copy.
        String resolvedUserName = trimToNull(userName);
        if (resolvedUserName == null) {
            return headers;
        }

        Map<String, String> resolvedHeaders = new LinkedHashMap<>(headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String value = entry.getValue();
            // Key and value must both match exactly, case included, so "Fine_Username" or a padded
            // placeholder is copied unchanged. For example, the name " u1 " turns
            // "${fine_username}" into "u1".
            if (FINE_USERNAME_HEADER.equals(entry.getKey()) && FINE_USERNAME_PLACEHOLDER.equals(value)) {
                resolvedHeaders.put(entry.getKey(), resolvedUserName);
            } else {
                resolvedHeaders.put(entry.getKey(), value);
            }
        }
        return resolvedHeaders;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
