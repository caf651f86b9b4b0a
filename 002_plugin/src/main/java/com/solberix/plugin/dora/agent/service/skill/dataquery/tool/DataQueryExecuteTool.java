/*
 * Exposes the execute step as dataquery.execute, which hands a query plus its resolved form to
 * dataQueryApiService.execute and returns the ExecuteResultDTO. call checks query and subjectId,
 * binds the resolvedQuery argument to DataQueryParams.ResolvedQueryParam, then pulls the session
 * id, user id and locale from the SkillContext. modelId and queryId are optional and passed
 * through without checks. inputSchema describes the arguments offered to the caller, but only the
 * ones call reads reach the service.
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
import com.solberix.plugin.dora.agent.service.dto.dataquery.ExecuteResultDTO;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: data query execute step.
 */
@AutoBind
public class DataQueryExecuteTool extends AbstractDataQueryMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dataquery.execute",
                "DataQuery Execute",
                "Translate the resolved query (or pre-built DSL) into an intention and fetch data.",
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
            String queryId = stringArg(args, "queryId");
            // Only query and subjectId are validated here; null and empty strings fail alike, and
            // this happens before any context lookup.
            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }
            DataQueryParams.ResolvedQueryParam resolvedQuery = parseObjectArg(args, "resolvedQuery",
                    DataQueryParams.ResolvedQueryParam.class);
            // A missing or null resolvedQuery is replaced by an empty ResolvedQueryParam, so
            // execute always receives a non-null object even when the caller omits the argument
            // the schema marks as required.
            if (resolvedQuery == null) {
                resolvedQuery = new DataQueryParams.ResolvedQueryParam();
            }
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }
            // The locale comes from the skill context, not from any tool argument.
            Locale locale = AgentLocaleUtils.resolveLocale(context);
            ExecuteResultDTO result = dataQueryApiService.execute(query, subjectId, modelId, resolvedQuery,
                    sessionId, userId, queryId, locale);
            return success(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("DataQueryExecuteTool failed", e);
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
        // resolvedQuery is declared only as a generic object; its fields are bound by
        // parseObjectArg to the ResolvedQueryParam class in call.
        properties.put("resolvedQuery", primitive("object"));
        properties.put("disambiguation", arrayOfObject());
        properties.put("matchedKnowledge", arrayOfObject());
        properties.put("queryId", primitive("string"));
        schema.put("properties", properties);
        schema.put("required", Arrays.asList("query", "subjectId", "resolvedQuery"));
        return schema;
    }

    private Map<String, Object> primitive(String type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        return p;
    }

    /**
     * Builds {"type":"array","items":{"type":"object"}}, the schema for a list of untyped objects;
     * each call returns new maps.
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
