/*
 * Gives report MCP tools a shared session-service handle plus helpers to find the caller's user
 * authority, look up an agent session by thread, reach the current servlet request, build success
 * or failure results, and read values out of a tool's argument map.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.context.request.RequestContextHolder;
import com.fr.third.springframework.web.context.request.ServletRequestAttributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 报表 MCP 工具的公共基类
 */
abstract class AbstractReportMcpTool implements Tool {

    /**
     * Looked up once when each tool instance is built, so the conversation context must already
     * hold a DoraSessionService bean.
     */
    protected final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);

    protected UserAuthority resolveUserAuthority(SkillContext skillContext) {
        // The session's authority wins; McpUserContext is used only when the skill context, its
        // agent context or its session is missing.
        AgentSession session = skillContext != null && skillContext.getAgentContext() != null
                ? skillContext.getAgentContext().getSession()
                : null;
        return session != null ? session.getUserAuthority() : McpUserContext.get();
    }

    protected AgentSession resolveSession(String threadId, UserAuthority userAuthority) {
        // Either argument missing yields null without calling the session service.
        if (threadId == null || userAuthority == null) {
            return null;
        }
        return doraSessionService.getSession(threadId, userAuthority);
    }

    protected HttpServletRequest resolveRequest() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Null when the current thread has no bound Spring request attributes, as outside an HTTP
        // request.
        return attributes == null ? null : attributes.getRequest();
    }

    protected ToolResult success(Object structuredContent) {
        // The text content is always the fixed string ok; the data travels only in the structured
        // payload.
        return ToolResult.success(structuredContent, Collections.singletonList(ToolContent.text("ok")));
    }

    protected ToolResult failure(String message) {
        FineLoggerFactory.getLogger().error("Report MCP tool failed: {}", message);
        return ToolResult.failure(message);
    }

    protected String stringArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        // Non-string values go through String.valueOf, so a number 5 becomes "5"; a null map or
        // absent key gives null.
        return value == null ? null : String.valueOf(value);
    }

    protected Map<String, Object> mapArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        // Anything that is not a map, including an absent key, becomes a new empty LinkedHashMap,
        // so callers never get null.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }
}
