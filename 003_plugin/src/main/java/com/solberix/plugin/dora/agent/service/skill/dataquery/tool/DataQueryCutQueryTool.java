/*
 * Exposes the dataquery.cut_query tool to the agent. getDefinition publishes the tool name,
 * description and the input schema from inputSchema, while call validates query and subjectId,
 * reads the session and user ids from the SkillContext and hands all four to
 * dataQueryApiService.cutQuery. Any Exception along the way is logged and returned as a failure
 * result, so callers receive a ToolResult rather than an exception.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryCutResultDTO;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MCP Tool: dataquery.cut_query.
 *
 * <p>Wraps {@code dataQueryApiService.cutQuery}.
 *
 * <p>Required arguments:
 * <ul>
 *   <li>{@code query}     - user natural-language query</li>
 *   <li>{@code subjectId} - subject id</li>
 * </ul>
 */
@AutoBind
public class DataQueryCutQueryTool extends AbstractDataQueryMcpTool {

    /**
     * The locale parameter is not used, so every caller gets the same English name, title and
     * description, with an empty map and default-built annotations.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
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

            // Empty strings fail like absent ones, and this runs before the context is read, so a
            // request lacking both arguments and a session reports the arguments first.
            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }

            // The session and user ids come only from the context and never from args, so they
            // cannot be set through the tool arguments.
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }

            QueryCutResultDTO result = dataQueryApiService.cutQuery(query, subjectId, sessionId, userId);
            return success(result);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("DataQueryCutQueryTool failed", e);
            return failure(e.getMessage());
        }
    }

    /**
     * The required list names the same two fields that call checks; properties uses a
     * LinkedHashMap so they appear in declaration order.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", primitive("string"));
        properties.put("subjectId", primitive("string"));

        schema.put("properties", properties);
        schema.put("required", Arrays.asList("query", "subjectId"));
        return schema;
    }

    private Map<String, Object> primitive(String type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        return p;
    }
}
