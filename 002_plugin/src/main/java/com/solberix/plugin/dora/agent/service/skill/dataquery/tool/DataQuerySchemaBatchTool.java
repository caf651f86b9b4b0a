/*
 * Exposes dataquery.schema_batch, which fetches table and field schema for several datasources in
 * one call through dataQueryApiService.batchSchema. The caller names datasources either as plain
 * id strings in datasourceIds or as typed SelectedDatasourceDTO entries in selectedDatasources,
 * and both lists are sent to the service together. Unlike the query steps, it takes no query text
 * and no locale. inputSchema spells out the item shape of selectedDatasources, including the
 * allowed datasource types taken from DatasourceType.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SelectedDatasourceDTO;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: batch schema fetching.
 */
@AutoBind
public class DataQuerySchemaBatchTool extends AbstractDataQueryMcpTool {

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
            // Both list helpers run before any check, and the isEmpty calls below rely on them
            // returning lists rather than null; a null would surface as an exception caught below
            // and reported as a failure.
            List<String> datasourceIds = stringListArg(args, "datasourceIds");
            List<SelectedDatasourceDTO> selectedDatasources = parseListArg(args, "selectedDatasources",
                    SelectedDatasourceDTO.class);
            // Either list alone is enough; the call fails only when both are empty. For example,
            // datasourceIds [] with one selected datasource passes.
            if (datasourceIds.isEmpty() && selectedDatasources.isEmpty()) {
                return failure("datasourceIds or selectedDatasources is required and cannot be empty");
            }
            // Here the user id is checked before the session id, the reverse of the sibling tools,
            // so when both are missing the user-id message is returned.
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            SchemaBatchResultDTO result = dataQueryApiService.batchSchema(datasourceIds,
                    selectedDatasources, sessionId, userId);
            return success(result);
        } catch (Exception e) {
            // Any exception from the helpers or batchSchema is logged and returned as a failure
            // carrying the exception message, which may be null.
            FineLoggerFactory.getLogger().error("DataQuerySchemaBatchTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        // datasourceIds is declared as an array whose items are strings.
        Map<String, Object> idsProp = new LinkedHashMap<>();
        idsProp.put("type", "array");
        Map<String, Object> idItem = new LinkedHashMap<>();
        idItem.put("type", "string");
        idsProp.put("items", idItem);
        properties.put("datasourceIds", idsProp);
        Map<String, Object> selectedDatasourcesProp = new LinkedHashMap<>();
        selectedDatasourcesProp.put("type", "array");
        Map<String, Object> selectedDatasourceItem = new LinkedHashMap<>();
        selectedDatasourceItem.put("type", "object");
        Map<String, Object> selectedDatasourceProperties = new LinkedHashMap<>();
        Map<String, Object> datasourceType = primitive("string");
        // The enum values are DatasourceType constant names, so renaming any of these three
        // constants changes the strings callers must send; other DatasourceType constants, if any,
        // are not offered.
        datasourceType.put("enum", Arrays.asList(DatasourceType.ANALYSIS_SUBJECT.name(),
                DatasourceType.METRIC_SET.name(),
                DatasourceType.BI_CATALOG_TABLE.name()));
        selectedDatasourceProperties.put("type", datasourceType);
        selectedDatasourceProperties.put("sourceId", primitive("string"));
        selectedDatasourceProperties.put("name", primitive("string"));
        selectedDatasourceProperties.put("attributes", primitive("object"));
        selectedDatasourceItem.put("properties", selectedDatasourceProperties);
        // Within each selected datasource, type, sourceId and name are required and attributes is
        // an optional untyped object. The top level has no required list, because the either-or
        // rule between the two arrays is enforced in call.
        selectedDatasourceItem.put("required", Arrays.asList("type", "sourceId", "name"));
        selectedDatasourcesProp.put("items", selectedDatasourceItem);
        properties.put("selectedDatasources", selectedDatasourcesProp);
        schema.put("properties", properties);
        return schema;
    }

    /**
     * Returning a new map each time matters here: the type property map gets an extra enum key
     * after creation, which must not leak into the other string properties.
     */
    private Map<String, Object> primitive(String type) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", type);
        return property;
    }
}
