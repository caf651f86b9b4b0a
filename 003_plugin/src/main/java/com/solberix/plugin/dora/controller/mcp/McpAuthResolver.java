/*
 * Header resolution either returns a complete result or throws McpAuthException; it never returns
 * null. The exception is thrown when either header is missing or empty, and when the user id
 * matches no user.
 */
package com.solberix.plugin.dora.controller.mcp;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 从 HTTP 请求头解析 MCP 调用方的用户身份
 * X-User-Id, X-Agent-Id → UserAuthority + agentId
 */
@AutoBind
public class McpAuthResolver {

    /**
     * Immutable pair of the resolved user and the agent id. The agent id is checked only for being
     * present and non-empty.
     */
    public static class McpAuthResult {
        private final UserAuthority user;
        private final String agentId;

        public McpAuthResult(UserAuthority user, String agentId) {
            this.user = user;
            this.agentId = agentId;
        }

        public UserAuthority getUser() {
            return user;
        }

        public String getAgentId() {
            return agentId;
        }
    }

    /**
     * The user-id header is checked first, so when both headers are absent the message names
     * X-User-Id.
     */
    public McpAuthResult resolve(HttpServletRequest request) {
        String userId = requiredHeader(request, "X-User-Id");
        String agentId = requiredHeader(request, "X-Agent-Id");
        UserAuthority user = UserAuthorityUtil.constructUserByUserId(userId);
        if (user == null) {
            throw new McpAuthException("MCP auth failed: user not found");
        }
        return new McpAuthResult(user, agentId);
    }

    /**
     * Only null and empty values are rejected, so a value made only of spaces is accepted and
     * returned unchanged.
     */
    private static String requiredHeader(HttpServletRequest request, String headerName) {
        String value = request.getHeader(headerName);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        throw new McpAuthException("MCP auth failed: missing header " + headerName);
    }
}
