/*
 * Serves a JSON-RPC 2.0 endpoint for the MCP methods initialize, notifications/initialized,
 * tools/list and tools/call, and echoes the request id in every reply. tools/call runs in this
 * order: resolve the caller and agent from the request, find the tool by its definition name, and
 * reuse or create an agent session keyed by the X-Session-Id header. It then loads the data query
 * and dashboard search contexts into a skill context and calls the tool while McpUserContext holds
 * the caller. Unknown tools and sessions owned by another user come back as successful JSON-RPC
 * results with isError true. Bad methods, auth failures and other exceptions become JSON-RPC
 * errors.
 */
package com.solberix.plugin.dora.controller.mcp;

import com.alibaba.fastjson2.JSON;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;
import com.solberix.plugin.dora.agent.core.session.FineAgentSession;
import com.solberix.plugin.dora.agent.core.session.FineSkillContext;
import com.solberix.plugin.dora.agent.core.skill.Skill;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolRegistry;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.chat.AgentExecutionSupporter;
import com.solberix.plugin.dora.agent.service.dataquery.DataQueryRuntimeContext;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySessionService;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceResolver;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.session.AgentSessionManager;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContext;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchContextLoader;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchData;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchSkill;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContext;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryContextLoader;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQuerySkill;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@LoginStatusChecker(required = false)
@RestController
@RequestMapping("/ai/mcp")
@DoraPermission(authSource = DoraAuthSource.MCP)
public class McpToolController {

    /**
     * Written into the "jsonrpc" field by both success and error, so every reply carries the same
     * version.
     */
    private static final String JSONRPC = "2.0";

    /**
     * Field initializers run when the controller is constructed, so every request handled by this
     * instance uses the same service objects.
     */
    private final McpAuthResolver authResolver = ConversationContext.getBean(McpAuthResolver.class);
    private final ToolRegistry toolRegistry = ConversationContext.getBean(ToolRegistry.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentExecutionSupporter agentExecutionSupport = ConversationContext.getBean(AgentExecutionSupporter.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    private final AgentSessionManager sessionManager = ConversationContext.getBean(AgentSessionManager.class);
    private final DataQuerySessionService dataQuerySessionService = ConversationContext.getBean(DataQuerySessionService.class);
    private final DataQuerySourceResolver sourceResolver = ConversationContext.getBean(DataQuerySourceResolver.class);
    private final DashboardSearchContextLoader dashboardSearchContextLoader = ConversationContext.getBean(DashboardSearchContextLoader.class);

    @PostMapping
    public Map<String, Object> handle(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        // The id is taken before any check so that even the -32600 reply and the catch blocks can
        // echo it; a null id is echoed as null.
        Object id = body.get("id");
        Object methodObj = body.get("method");
        // A missing or non-string method is rejected before the try, so it never reaches the
        // -32000 handler.
        if(!(methodObj instanceof String)) {
            return error(id, -32600, "Invalid Request: method is required");
        }
        String method = (String) methodObj;
        try {
            if("initialize".equals(method)) {
                return success(id, initializeResult());
            }
            // The notification still gets a reply map with an empty result, because the handler
            // always returns a map.
            if("notifications/initialized".equals(method)) {
                return success(id, Collections.emptyMap());
            }
            if("tools/list".equals(method)) {
                return success(id, toolsListResult());
            }
            if("tools/call".equals(method)) {
                // A params value that is not a map fails this cast and ends in the -32000 reply
                // below.
                Map<String, Object> params = (Map) body.get("params");
                return success(id, toolCallResult(params, request));
            }
            return error(id, -32601, "Method not found: " + method);
        } catch (McpAuthException e) {
            FineLoggerFactory.getLogger().error("MCP auth failed: {}", new Object[]{e.getMessage(), e});
            return error(id, -32001, e.getMessage());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("MCP request failed", e);
            return error(id, -32000, "Internal MCP error");
        }
    }

    /**
     * The empty tools entry under capabilities declares tool support with no further options,
     * which matches the tools/list and tools/call branches in handle.
     */
    private Map<String, Object> initializeResult() {
        Map<String, Object> serverInfo = new LinkedHashMap<String, Object>();
        serverInfo.put("name", "dora-mcp-server");
        serverInfo.put("version", "6.1");
        Map<String, Object> capabilities = new LinkedHashMap<String, Object>();
        capabilities.put("tools", Collections.emptyMap());
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("protocolVersion", "2025-03-26");
        result.put("serverInfo", serverInfo);
        result.put("capabilities", capabilities);
        return result;
    }

    /**
     * Definitions are read with Locale.CHINA, the same locale findToolByName matches against, so
     * every listed name can be called. Tools whose definition or name is null or empty are
     * skipped. The other fields are copied as given, nulls included.
     */
    private Map<String, Object> toolsListResult() {
        List<Map<String, Object>> tools = new ArrayList<Map<String, Object>>();
        for (Tool tool : toolRegistry.getAllTools()) {
            ToolDefinition definition = tool.getDefinition(Locale.CHINA);
            if(definition == null || definition.getName() == null || definition.getName().isEmpty()) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("name", definition.getName());
            item.put("title", definition.getTitle());
            item.put("description", definition.getDescription());
            item.put("inputSchema", definition.getInputSchema());
            item.put("outputSchema", definition.getOutputSchema());
            item.put("annotations", definition.getAnnotations());
            tools.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("tools", tools);
        return result;
    }

    private Map<String, Object> toolCallResult(Map<String, Object> params, HttpServletRequest request) {
        String toolName = params == null ? null : asText(params.get("name"));
        if(toolName == null || toolName.isEmpty()) {
            throw new IllegalArgumentException("Invalid params: tool name is required");
        }
        // The arguments are copied into a new map so the conversions below never write into the
        // request body. Absent arguments become an empty map, so later get calls need no null
        // check.
        Map<String, Object> args = params == null ? null : (Map<String, Object>) params.get("arguments");
        Map<String, Object> arguments = args == null ? new HashMap<String, Object>() : new HashMap<String, Object>(args);
        // A dashboard search result, or its selected candidate, handed on to the next step comes as
        // JSON; the step tools read it as the bean.
        if(arguments.get("dashboardSearchData") instanceof Map) {
            // Round-tripping through a JSON string with fastjson2 turns the plain map that came
            // from the request body into the bean type.
            arguments.put("dashboardSearchData", JSON.parseObject(JSON.toJSONString(arguments.get("dashboardSearchData")), DashboardSearchData.class));
        }
        if(arguments.get("selectedResult") instanceof Map) {
            arguments.put("selectedResult", JSON.parseObject(JSON.toJSONString(arguments.get("selectedResult")), RerankResult.SelectedResult.class));
        }

        // Auth is resolved before the tool lookup, so an unauthenticated call gets -32001 even
        // when the tool name is unknown.
        McpAuthResolver.McpAuthResult authResult = authResolver.resolve(request);
        UserAuthority user = authResult.getUser();
        String agentId = authResult.getAgentId();

        Tool tool = findToolByName(toolName);
        if(tool == null) {
            return buildToolErrorResult("Tool not found: " + toolName);
        }

        String headerSessionId = request.getHeader("X-Session-Id");
        // The calls of one MCP session share its agent session, which keeps the step tools'
        // contexts between the steps.
        AgentSession knownSession = headerSessionId == null || headerSessionId.isEmpty() ? null : sessionManager.getSession(headerSessionId);
        // A stored session is refused unless it has a user whose id equals the caller's id. With a
        // null caller, a known session is always refused. For example, a session created by user A
        // and sent in user B's header gets "Session not available".
        if(knownSession != null && (user == null || knownSession.getUserAuthority() == null
                || !Objects.equals(knownSession.getUserAuthority().getUserId(), user.getUserId()))) {
            return buildToolErrorResult("Session not available: " + headerSessionId);
        }
        // A stored session that is not a FineAgentSession is replaced by a new one, which later
        // overwrites it under the same id. Without a header, a fresh "mcp-" id is generated and
        // the session is never stored, so nothing carries over to the next call.
        FineAgentSession session = knownSession instanceof FineAgentSession ? (FineAgentSession) knownSession : new FineAgentSession();
        session.setSessionId(headerSessionId != null && !headerSessionId.isEmpty() ? headerSessionId : "mcp-" + UUID.randomUUID().toString());
        session.setUserAuthority(user);
        session.setAgentId(agentId);
        // With no agent bean, no LLM config is applied and the skill list is empty, so only the
        // dashboard search context is loaded.
        AgentBean agentBean = agentService.getAgentById(agentId);
        if(agentBean != null) {
            try {
                agentExecutionSupport.applySessionLlmConfig(session, agentBean);
            } catch (Exception e) {
                // A failed LLM config is only logged at info, so tools that need no model still
                // run.
                FineLoggerFactory.getLogger().info("MCP: LLM config not available for agent {}", new Object[]{agentId});
            }
        }
        // The locale is set on the session before the contexts load, so the loaders below already
        // see it.
        Locale locale = resolveLocale(arguments, user, request);
        session.setUserLocale(locale);

        // Each call gets its own emitter with its own "mcp-" query id, separate from the session
        // id.
        FineAgentSseEmitter sseEmitter = new FineAgentSseEmitter(null);
        sseEmitter.setQueryId("mcp-" + UUID.randomUUID().toString());

        List<Skill> skills = agentBean == null ? Collections.<Skill>emptyList() : agentExecutionSupport.buildAgent(agentBean).getSkills();
        FineAgentContext agentContext = new FineAgentContext(
                agentId, session, skills, null, null, sseEmitter);

        AgentRunScene runScene = resolveRunScene(request);
        if(runScene != null) {
            agentContext.putRuntimeContext("agentRunScene", runScene);
        }
        FineSkillContext skillContext = new FineSkillContext(agentContext);
        // Data query preparation reads the session's id and its user's id, so the id and user must
        // be set on the session before this point.
        loadSkillContexts(skillContext, skills, asText(arguments.get("query")));
        // The session is stored after the contexts load, so the "dq_ctx" preference created there
        // is part of what the next call with the same header finds.
        if(headerSessionId != null && !headerSessionId.isEmpty()) {
            sessionManager.putSession(session);
        }

        // The caller and agent are bound only around the tool call, and the finally block clears
        // them whether the tool returns or throws.
        McpUserContext.set(user);
        McpUserContext.setAgentId(agentId);
        try {
            ToolCallRequest callRequest = ToolCallRequest.builder()
                    .toolName(toolName)
                    .arguments(arguments)
                    .build();
            // Exceptions from the tool pass through the finally block to handle and become -32000.
            ToolResult result = tool.call(callRequest, skillContext);
            Map<String, Object> payload = new LinkedHashMap<String, Object>();
            payload.put("content", result.getContent());
            payload.put("structuredContent", result.getStructuredContent());
            payload.put("isError", result.isError());
            return payload;
        } finally {
            McpUserContext.clear();
        }
    }

    /**
     * Fills the contexts that the step tools of the data query and dashboard search skills read
     * from the shared variables: the data query context from the query and the agent's data query
     * skill (kept in the session, so a step goes on from the steps before it), and the dashboard
     * search context from the user.
     */
    private void loadSkillContexts(FineSkillContext skillContext, List<Skill> skills, String query) {
        AgentSession session = skillContext.getAgentContext().getSession();
        for (Skill skill : skills) {
            if(skill instanceof DataQuerySkill) {
                // Each DataQuerySkill's datasource ids are prepared together, in one batch, for
                // this session and user.
                List<DataQueryRuntimeContext> sources = sourceResolver.prepareBatch(((DataQuerySkill) skill).getDatasources().stream()
                                .map(DatasourceBean::getId).collect(Collectors.toList()), null,
                        session.getSessionId(), session.getUserAuthority().getUserId(), session.getUserAuthority());
                // Duplicate subject ids are dropped, and a conversation session is only put when
                // at least one subject id remains.
                List<String> subjectIds = sources.stream().map(DataQueryRuntimeContext::getRuntimeSubjectId)
                        .distinct().collect(Collectors.toList());
                if(!subjectIds.isEmpty()) {
                    // a metric set's or catalog table's context holds the session of its temp subject
                    skillContext.getAgentContext().putRuntimeContext("conversationSession", sources.stream()
                            .map(DataQueryRuntimeContext::getSession).filter(Objects::nonNull).findFirst().orElseGet(() ->
                                    dataQuerySessionService.getOrCreateSession(session.getSessionId(), subjectIds, session.getUserAuthority())));
                }
                // computeIfAbsent on the session's preferences gives every DataQuerySkill, and
                // every later call on a stored session, the same context object. When several
                // skills are present, they all load into this one context and the last one's
                // datasources remain.
                DataQueryContext dqCtx = (DataQueryContext) session.getPreferences().computeIfAbsent("dq_ctx", key -> new DataQueryContext());
                DataQueryContextLoader.load(dqCtx, query, skillContext, (DataQuerySkill) skill);
                // the steps query a temp subject's source under the temp subject's id
                dqCtx.setDatasources(sources.stream().map(source -> !source.isTemporary() ? source.getDatasourceBean()
                        : DatasourceBean.builder().id(source.getRuntimeSubjectId()).name(source.getDatasourceBean().getName())
                        .description(source.getDatasourceBean().getDescription()).type(source.getDatasourceBean().getType())
                        .config(source.getDatasourceBean().getConfig()).build()).collect(Collectors.toList()));
                skillContext.putShared("dq_ctx", dqCtx);
            }
        }
        // Unlike the data query context, this context is built fresh on every call and is loaded
        // whatever skills the agent has.
        DashboardSearchContext searchContext = new DashboardSearchContext();
        dashboardSearchContextLoader.load(searchContext, skillContext);
        skillContext.putShared(DashboardSearchSkill.DASHBOARD_SEARCH_CONTEXT_KEY, searchContext);
    }

    /**
     * Names are compared exactly and case-sensitively against the Chinese-locale definitions; if
     * two tools share a name, the first one in registry order wins.
     */
    private Tool findToolByName(String toolName) {
        for (Tool tool : toolRegistry.getAllTools()) {
            ToolDefinition definition = tool.getDefinition(Locale.CHINA);
            if(definition != null && toolName.equals(definition.getName())) {
                return tool;
            }
        }
        return null;
    }

    /**
     * Non-string values become their string form, so a number 5 becomes "5". Null stays null, so
     * the empty-name and empty-query checks treat it as missing.
     */
    private static String asText(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The header is trimmed and upper-cased with Locale.ROOT before the enum lookup, so " x " is
     * looked up as "X". A blank or unknown value gives null, and the caller then puts no run
     * scene.
     */
    private AgentRunScene resolveRunScene(HttpServletRequest request) {
        String value = request == null ? null : request.getHeader("X-Agent-Run-Scene");
        if(value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return AgentRunScene.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            FineLoggerFactory.getLogger().info("MCP: ignore unknown run scene {}", new Object[]{value});
            return null;
        }
    }

    /**
     * An explicit "locale" argument wins, then the user's configured language, and Locale.CHINA
     * only when there is no user.
     */
    private Locale resolveLocale(Map<String, Object> arguments, UserAuthority user, HttpServletRequest request) {
        Locale argLocale = parseLocale(asText(arguments == null ? null : arguments.get("locale")));
        if(argLocale != null) {
            return argLocale;
        }
        if(user != null) {
            return languageService.resolveLocale(user, request);
        }
        return Locale.CHINA;
    }

    private Locale parseLocale(String locale) {
        if(locale == null || locale.trim().isEmpty()) {
            return null;
        }
        // Underscores are turned into hyphens so "zh_CN" parses as the tag "zh-CN". forLanguageTag
        // never returns null, so even an ill-formed value yields some locale that takes precedence
        // over the user's setting.
        return Locale.forLanguageTag(locale.trim().replace('_', '-'));
    }

    /**
     * This payload has the shape of a tools/call result with a single text item and isError true.
     * It is sent inside a JSON-RPC success, so the client sees a tool failure and not a protocol
     * error.
     */
    private static Map<String, Object> buildToolErrorResult(String message) {
        Map<String, Object> textContent = new LinkedHashMap<String, Object>();
        textContent.put("type", "text");
        textContent.put("text", message);
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("content", Collections.singletonList(textContent));
        payload.put("structuredContent", null);
        payload.put("isError", true);
        return payload;
    }

    private static Map<String, Object> success(Object id, Object result) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", JSONRPC);
        response.put("id", id);
        response.put("result", result);
        return response;
    }

    /**
     * The error object holds code and message only, and the reply carries no result field.
     */
    private static Map<String, Object> error(Object id, int code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("jsonrpc", JSONRPC);
        response.put("id", id);
        response.put("error", error);
        return response;
    }
}
