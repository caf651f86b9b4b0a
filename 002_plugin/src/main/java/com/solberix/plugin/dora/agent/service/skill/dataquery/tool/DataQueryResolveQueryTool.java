/*
 * Exposes dataquery.resolve_query, which hands a natural-language query to
 * dataQueryApiService.resolveQuery for tokenizing, schema linking and reporting ambiguous fields,
 * returning a QueryResolveResultDTO. call validates query and subjectId, parses preResolvedChoices
 * into a typed list of DataQueryParams.PreResolvedChoice, then adds the session id, user id and
 * locale from the SkillContext. modelId is optional and forwarded as read. Failures at any step
 * come back as a failure result instead of an exception.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: data query resolve step.
 */
@AutoBind
public class DataQueryResolveQueryTool extends AbstractDataQueryMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dataquery.resolve_query",
                "DataQuery Resolve Query",
                "Tokenize the natural-language query, perform schema linking and surface ambiguous fields.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            String query = stringArg(args, "query");
            String subjectId = stringArg(args, "subjectId");
            String modelId = stringArg(args, "modelId");
            // Null and empty strings fail alike; this check runs before parsing and before the
            // context lookups, so its message wins when several things are missing.
            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }

            // Parsed before the context checks; if parseListArg throws on a malformed list, the
            // catch below reports that exception rather than a context error.
            List<DataQueryParams.PreResolvedChoice> preResolved = parseListArg(args, "preResolvedChoices",
                    DataQueryParams.PreResolvedChoice.class);

            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }

            // modelId and the parsed choices are forwarded without further checks; the locale
            // comes from the context, not from an argument.
            QueryResolveResultDTO result = dataQueryApiService.resolveQuery(query, subjectId, modelId,
                    preResolved, sessionId, userId, AgentLocaleUtils.resolveLocale(context));
            return success(result);
        } catch (Exception e) {
            // Any exception is logged with its stack trace and returned as a failure carrying the
            // exception message, which may be null.
            FineLoggerFactory.getLogger().error("DataQueryResolveQueryTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", primitive("string"));
        properties.put("subjectId", primitive("string"));
        properties.put("modelId", primitive("string"));
        properties.put("knowledge", arrayOfObject());
        // Both knowledge and preResolvedChoices are declared as arrays of untyped objects; the
        // shape of each choice is fixed only by the PreResolvedChoice class used in call.
        properties.put("preResolvedChoices", arrayOfObject());
        properties.put("skipDisambiguation", primitive("boolean"));
        schema.put("properties", properties);
        schema.put("required", Arrays.asList("query", "subjectId"));
        return schema;
    }

    private Map<String, Object> primitive(String type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        return p;
    }

    /**
     * Builds {"type":"array","items":{"type":"object"}}; new maps are returned on every call.
     */
    private Map<String, Object> arrayOfObject() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "array");
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("type", "object");
        p.put("items", items);
        return p;
    }
}
