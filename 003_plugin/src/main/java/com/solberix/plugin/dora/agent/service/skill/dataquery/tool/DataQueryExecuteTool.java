/*
 * Exposes the dataquery.execute tool, which takes a resolved query and has
 * dataQueryApiService.execute fetch data for it. call reads the string arguments and rejects the
 * request unless query and subjectId are non-empty. It then parses resolvedQuery, disambiguation
 * and matchedKnowledge into the DataQueryParams classes and checks the session and user ids from
 * the context. Finally it adds the context locale and passes ten values to the service. Any
 * Exception is logged and turned into a failure result, and getDefinition advertises the matching
 * input schema.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MCP Tool: dataquery.execute.
 *
 * <p>Wraps {@code dataQueryApiService.execute}.
 *
 * <p>Required arguments:
 * <ul>
 *   <li>{@code query}         - user natural-language query</li>
 *   <li>{@code subjectId}     - subject id</li>
 *   <li>{@code resolvedQuery} - resolved query payload</li>
 * </ul>
 * Optional: {@code modelId}, {@code disambiguation}, {@code matchedKnowledge}, {@code queryId}.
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

    /**
     * The steps run in a fixed order: string arguments, then the required-field check, then object
     * parsing, then the context ids. A parse exception therefore surfaces before a missing session
     * or user is reported.
     */
    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            String query = stringArg(args, "query");
            String subjectId = stringArg(args, "subjectId");
            // modelId and queryId are optional; whatever stringArg returns, null included, is
            // passed to the service without a check.
            String modelId = stringArg(args, "modelId");
            String queryId = stringArg(args, "queryId");

            if (query == null || query.isEmpty() || subjectId == null || subjectId.isEmpty()) {
                return failure("query and subjectId are required");
            }

            DataQueryParams.ResolvedQueryParam resolvedQuery = parseObjectArg(args, "resolvedQuery",
                    DataQueryParams.ResolvedQueryParam.class);
            // The schema lists resolvedQuery as required, but call does not fail on it. When
            // parseObjectArg yields null, an empty ResolvedQueryParam is substituted, so the
            // service never receives null for this argument.
            if (resolvedQuery == null) {
                resolvedQuery = new DataQueryParams.ResolvedQueryParam();
            }

            // Unlike resolvedQuery, these two lists get no substitute, so the service receives
            // whatever parseListArg returns.
            List<DataQueryParams.DisambiguationParam> disambiguation = parseListArg(args, "disambiguation",
                    DataQueryParams.DisambiguationParam.class);
            List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge = parseListArg(args, "matchedKnowledge",
                    DataQueryParams.MatchedKnowledgeParam.class);

            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }

            // The locale comes from the skill context here, not from the Locale that getDefinition
            // receives.
            Locale locale = AgentLocaleUtils.resolveLocale(context);
            // The order must match the service signature: query, subjectId, modelId,
            // resolvedQuery, disambiguation, matchedKnowledge, sessionId, userId, queryId, locale.
            ExecuteResultDTO result = dataQueryApiService.execute(
                    query, subjectId, modelId, resolvedQuery,
                    disambiguation, matchedKnowledge, sessionId, userId, queryId, locale);
            return success(result);
        } catch (Exception e) {
            // Errors are logged with the stack trace, but only the message reaches the caller.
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
        properties.put("resolvedQuery", primitive("object"));
        properties.put("disambiguation", arrayOfObject());
        properties.put("matchedKnowledge", arrayOfObject());
        properties.put("queryId", primitive("string"));

        schema.put("properties", properties);
        // Required includes resolvedQuery even though call tolerates its absence. Only query and
        // subjectId are actually enforced in code.
        schema.put("required", Arrays.asList("query", "subjectId", "resolvedQuery"));
        return schema;
    }

    private Map<String, Object> primitive(String type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        return p;
    }

    /**
     * The items are typed only as object here. Their fields come from the Param classes that call
     * hands to parseListArg.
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
