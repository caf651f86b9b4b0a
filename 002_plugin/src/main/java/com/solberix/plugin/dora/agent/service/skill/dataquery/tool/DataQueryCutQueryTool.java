/*
 * Exposes the token-cutting step of the data query flow as an MCP tool named dataquery.cut_query.
 * getDefinition publishes a JSON-Schema-shaped argument map built by inputSchema. call reads the
 * query and subject id from the request, takes the session and user ids from the SkillContext, and
 * forwards all four to dataQueryApiService.cutQuery, wrapping the answer with success. Every
 * validation miss or thrown exception ends in a failure result rather than propagating.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: data query token cutting step.
 */
@AutoBind
public class DataQueryCutQueryTool extends AbstractDataQueryMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The definition is rebuilt on each call; its text is fixed English whatever locale is
        // passed, and the output schema is an empty map.
        return new ToolDefinition(
                "dataquery.cut_query",
                "DataQuery Cut Query",
                "Tokenize the query against every model under the given subject and return per-model cut results.",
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
            // Null and empty strings are both rejected. Argument checks run before the context
            // checks, so a call missing both an argument and a session gets the argument message.
            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }
            return success(dataQueryApiService.cutQuery(query, subjectId, sessionId, userId));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("DataQueryCutQueryTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        // LinkedHashMap keeps insertion order, so the serialized schema lists type, properties,
        // required in that order.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", primitive("string"));
        properties.put("subjectId", primitive("string"));
        schema.put("properties", properties);
        schema.put("required", Arrays.asList("query", "subjectId"));
        return schema;
    }

    /**
     * A fresh map per call keeps each property schema a separate mutable instance.
     */
    private Map<String, Object> primitive(String type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        return p;
    }
}
