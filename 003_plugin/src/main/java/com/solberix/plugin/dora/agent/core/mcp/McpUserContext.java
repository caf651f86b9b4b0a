/*
 * Keeps the current user authority and agent id in per-thread slots, so later code on the same
 * thread can read them. Callers set them first and call clear afterwards.
 */
package com.solberix.plugin.dora.agent.core.mcp;

import com.solberix.common.api.cell.user.authority.UserAuthority;

public final class McpUserContext {
    private static final ThreadLocal<UserAuthority> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<String> CURRENT_AGENT_ID = new ThreadLocal<>();

    private McpUserContext() {
    }

    public static void set(UserAuthority user) {
        // A null argument is ignored, so only clear can unset a value.
        if (user != null) {
            CURRENT.set(user);
        }
    }

    public static void setAgentId(String agentId) {
        if (agentId != null) {
            CURRENT_AGENT_ID.set(agentId);
        }
    }

    public static UserAuthority get() {
        return CURRENT.get();
    }

    public static String getAgentId() {
        return CURRENT_AGENT_ID.get();
    }

    public static void clear() {
        CURRENT.remove();
        CURRENT_AGENT_ID.remove();
    }
}
