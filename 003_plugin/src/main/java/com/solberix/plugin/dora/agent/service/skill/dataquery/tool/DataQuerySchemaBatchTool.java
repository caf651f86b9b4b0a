/*
 * Exposes the dataquery.schema_batch tool, which fetches table and field schema for a list of
 * datasource ids. call reads datasourceIds as a string list and rejects an empty list. It then
 * requires a user id from the context and passes both to dataQueryApiService.batchSchema. Unlike
 * the other data-query tools, no session id is read. Any Exception is logged and returned as a
 * failure result.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MCP Tool: dataquery.schema_batch.
 *
 * <p>Wraps {@code dataQueryApiService.batchSchema}.
 *
 * <p>Required arguments:
 * <ul>
 *   <li>{@code datasourceIds} - array of datasource id strings</li>
 * </ul>
 */
@AutoBind
public class DataQuerySchemaBatchTool extends AbstractDataQueryMcpTool {

    /**
     * The locale is ignored, so the definition is fixed and English.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dataquery.schema_batch",
                "DataQuery Schema Batch",
                "Batch fetch table/field schema information for the given datasource ids.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            List<String> datasourceIds = stringListArg(args, "datasourceIds");

            // If stringListArg returned null, isEmpty would throw and the catch block would return
            // the exception message as the failure.
            if (datasourceIds.isEmpty()) {
                return failure("datasourceIds is required and cannot be empty");
            }

            // Only the user id is needed here. A missing session does not block this tool.
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }

            SchemaBatchResultDTO result = dataQueryApiService.batchSchema(datasourceIds, userId);
            return success(result);
        } catch (Exception e) {
            // Logging keeps the stack trace, while the ToolResult carries only the message.
            FineLoggerFactory.getLogger().error("DataQuerySchemaBatchTool failed", e);
            return failure(e.getMessage());
        }
    }

    /**
     * The schema declares datasourceIds as an array whose items are strings, and marks it as the
     * only required property.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Object> idsProp = new LinkedHashMap<>();
        idsProp.put("type", "array");
        Map<String, Object> idItem = new LinkedHashMap<>();
        idItem.put("type", "string");
        idsProp.put("items", idItem);
        properties.put("datasourceIds", idsProp);

        schema.put("properties", properties);
        schema.put("required", Arrays.asList("datasourceIds"));
        return schema;
    }
}
