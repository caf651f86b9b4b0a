/*
 * Exposes an agent tool named "fr_check_auth" that reports whether the current user has a usable
 * login on a given FR connection. getDefinition describes one required string argument,
 * fr_conn_id. call validates that argument, finds the user from the agent session or the MCP call
 * context, and asks FineFRAuthContext for credentials. Failures that isAuthFailure accepts become
 * a normal success result with authenticated false and need_login true. Any other FRApiException
 * propagates to the caller.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class FineFRCheckAuthMcpTool implements Tool {

    /**
     * Fetched from ConversationContext when this tool is constructed, and shared by every call.
     */
    private final FineFRAuthContext authContext =
            ConversationContext.getBean(FineFRAuthContext.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // LinkedHashMap keeps the schema's keys in insertion order when the definition is emitted.
        Map<String, Object> properties = new LinkedHashMap<>();

        Map<String, Object> frConnIdProp = new LinkedHashMap<>();
        frConnIdProp.put("type", "string");
        frConnIdProp.put("description", "FR 连接 ID");
        properties.put("fr_conn_id", frConnIdProp);

        Map<String, Object> inputSchema = new LinkedHashMap<>();
        inputSchema.put("type", "object");
        inputSchema.put("properties", properties);
        inputSchema.put("required", Arrays.asList("fr_conn_id"));

        return new ToolDefinition(
                "fr_check_auth",
                "检查 FR 登录状态",
                "检查当前用户在指定 FR 连接上的登录态。远程 agent 在任何 FR 操作前都应先调用它。",
                inputSchema,
                new LinkedHashMap<String, Object>(),
                ToolAnnotations.builder().build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // A null request or null arguments are treated as an empty map, so a missing argument
        // reaches the required-field check below instead of failing on null.
        Map<String, Object> args = request == null || request.getArguments() == null
                ? Collections.<String, Object>emptyMap()
                : request.getArguments();

        Object raw = args.get("fr_conn_id");
        // Any argument type is accepted through String.valueOf and then trimmed. For example, "
        // c1 " becomes "c1" and the number 42 becomes "42". A blank value is rejected.
        String frConnId = raw == null ? null : String.valueOf(raw).trim();
        if (frConnId == null || frConnId.isEmpty()) {
            FineLoggerFactory.getLogger().error("[FineFRCheckAuthMcpTool] fr_conn_id is required");
            return ToolResult.failure("fr_conn_id is required");
        }

        // fr_conn_id is added first, so it heads the result in both the success and the
        // login-needed outcomes.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fr_conn_id", frConnId);
        try {
            // The user id can be null here, and resolve then rejects it with code -1 rather than
            // 401.
            String userId = resolveUserId(context);
            FineFRAuthContext.Resolved auth = authContext.resolve(userId, frConnId);
            result.put("authenticated", true);
            result.put("need_login", false);
            result.put("fr_username", auth.frUsername);
            result.put("base_url", auth.baseUrl);
            result.put("bearer_token", auth.bearerToken);
            result.put("message", "ok");
        } catch (FRApiException e) {
            // Only failures classified as auth failures are converted into a result.
            // Configuration, lookup and other errors propagate unchanged.
            if (!e.isAuthFailure()) {
                throw e;
            }
            result.put("authenticated", false);
            result.put("need_login", true);
            // fr_username is set explicitly to null so the key is still present. base_url and
            // bearer_token are absent in this branch.
            result.put("fr_username", null);
            result.put("message", e.getMessage());
        }
        // Both outcomes return success with text "ok", so callers must read the authenticated and
        // need_login flags to tell them apart.
        return ToolResult.success(result, Collections.singletonList(ToolContent.text("ok")));
    }

    // 优先取会话中的用户，无会话时回退到 MCP 调用上下文的用户
    private String resolveUserId(SkillContext context) {
        // The session is used only when both the context and its agent context are non-null. If a
        // session exists but has no user authority, the result is null with no fallback to
        // McpUserContext.
        AgentSession session = context != null && context.getAgentContext() != null
                ? context.getAgentContext().getSession()
                : null;
        UserAuthority authority = session != null ? session.getUserAuthority() : McpUserContext.get();
        return authority == null ? null : authority.getUserId();
    }
}
