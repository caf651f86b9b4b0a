/*
 * Exposes the dataquery.resolve_query tool, which asks dataQueryApiService.resolveQuery to
 * tokenize a query, link it to schema and list ambiguous fields. call requires non-empty query and
 * subjectId, and parses the optional knowledge and preResolvedChoices lists into DataQueryParams
 * classes. It reads skipDisambiguation with a false fallback and takes the session id, user id and
 * locale from the context. Any Exception is logged and returned as a failure result, and
 * inputSchema describes the same arguments for the tool definition.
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
 * MCP Tool: dataquery.resolve_query.
 *
 * <p>Wraps {@code dataQueryApiService.resolveQuery}.
 *
 * <p>Required arguments:
 * <ul>
 *   <li>{@code query}     - user natural-language query</li>
 *   <li>{@code subjectId} - subject id</li>
 * </ul>
 * Optional: {@code modelId}, {@code knowledge}, {@code preResolvedChoices},
 *           {@code skipDisambiguation}.
 */
@AutoBind
public class DataQueryResolveQueryTool extends AbstractDataQueryMcpTool {

    /**
     * The locale parameter is not used here. Localization applies only to the service call,
     * through the context locale.
     */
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
            // modelId is optional and goes to the service as returned by stringArg, possibly null.
            String modelId = stringArg(args, "modelId");

            // Only the two string fields are validated. The lists and the flag are read
            // afterwards, so a bad list can still raise an exception that the catch block turns
            // into a failure.
            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }

            // preResolvedChoices is read into the local preResolved. It is the fifth service
            // argument, just after knowledge.
            List<DataQueryParams.KnowledgeParam> knowledge = parseListArg(args, "knowledge",
                    DataQueryParams.KnowledgeParam.class);
            List<DataQueryParams.PreResolvedChoice> preResolved = parseListArg(args, "preResolvedChoices",
                    DataQueryParams.PreResolvedChoice.class);
            // The false fallback means disambiguation runs unless the caller explicitly asks to
            // skip it.
            boolean skipDisambiguation = boolArg(args, "skipDisambiguation", false);

            // Both the session id and the user id come from the context, as for execute.
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }

            // The locale is resolved inline as the last argument, after sessionId and userId. The
            // argument order follows the service signature.
            QueryResolveResultDTO result = dataQueryApiService.resolveQuery(
                    query, subjectId, modelId,
                    knowledge, preResolved,
                    skipDisambiguation, sessionId, userId,
                    AgentLocaleUtils.resolveLocale(context));
            return success(result);
        } catch (Exception e) {
            // The stack trace goes to the log, and the caller sees only e.getMessage().
            FineLoggerFactory.getLogger().error("DataQueryResolveQueryTool failed", e);
            return failure(e.getMessage());
        }
    }

    /**
     * Only query and subjectId are required, matching the checks in call. skipDisambiguation is
     * declared as boolean to match the boolArg read.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", primitive("string"));
        properties.put("subjectId", primitive("string"));
        properties.put("modelId", primitive("string"));
        properties.put("knowledge", arrayOfObject());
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

    private Map<String, Object> arrayOfObject() {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", "array");
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("type", "object");
        p.put("items", items);
        return p;
    }
}
