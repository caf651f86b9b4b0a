package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dataquery.DataQueryApiService;
import com.solberix.common.api.cell.user.authority.UserAuthority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the data query MCP tools ("dataquery.*"): argument parsing, the caller's session and
 * user from the MCP context, and the success / failure results. Each tool wraps one call of
 * {@link DataQueryApiService}.
 */
public abstract class AbstractDataQueryMcpTool implements Tool {

    protected final DataQueryApiService dataQueryApiService = ConversationContext.getBean(DataQueryApiService.class);

    /**
     * Null for an absent argument; any other value as its string form.
     */
    protected String stringArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Never null: an absent argument gives an empty list, a single value a one-element list, and
     * null elements are dropped.
     */
    protected List<String> stringListArg(Map<String, Object> args, String key) {
        Object value = args == null ? null : args.get(key);
        List<String> result = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /**
     * A Boolean is used as is, text is read with Boolean.parseBoolean, anything else gives the
     * default.
     */
    protected boolean boolArg(Map<String, Object> args, String key, boolean defaultValue) {
        Object value = args == null ? null : args.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return defaultValue;
    }

    /**
     * Converts the argument (a JSON object or its text) to the given type; null when absent.
     */
    protected <T> T parseObjectArg(Map<String, Object> args, String key, Class<T> type) {
        Object value = args == null ? null : args.get(key);
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return json.trim().isEmpty() ? null : JSON.parseObject(json, type);
    }

    /**
     * Converts the argument (a JSON array or its text) to a list of the given type. Never null:
     * an absent argument gives an empty list.
     */
    protected <T> List<T> parseListArg(Map<String, Object> args, String key, Class<T> type) {
        Object value = args == null ? null : args.get(key);
        if (value == null) {
            return new ArrayList<>();
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        if (json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<T> parsed = JSON.parseArray(json, type);
        return parsed == null ? new ArrayList<>() : parsed;
    }

    protected String resolveSessionId(SkillContext context) {
        return context == null ? null : context.getSessionId();
    }

    /**
     * The agent session's user first, then the user bound to the current MCP request.
     */
    protected String resolveUserId(SkillContext context) {
        AgentSession session = context == null || context.getAgentContext() == null
                ? null : context.getAgentContext().getSession();
        UserAuthority user = session != null && session.getUserAuthority() != null
                ? session.getUserAuthority() : McpUserContext.get();
        return user == null ? null : user.getUserId();
    }

    /**
     * The result is the structured content, and its JSON is the text content.
     */
    protected ToolResult success(Object result) {
        return ToolResult.success(result, Collections.singletonList(ToolContent.text(JSON.toJSONString(result))));
    }

    protected ToolResult failure(String message) {
        return ToolResult.failure(message);
    }
}
