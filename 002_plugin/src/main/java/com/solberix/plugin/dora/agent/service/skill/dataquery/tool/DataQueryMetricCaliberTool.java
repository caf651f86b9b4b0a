/*
 * Exposes dataquery.metric_caliber, which fetches caliber details for one metric in a metric set
 * through dataQueryApiService.queryMetricCaliber and returns a MetricCaliberResultDTO.
 * @Conditional(MetricSetCondition.class) makes the binding of this tool depend on that condition,
 * on top of @AutoBind. call requires non-blank metricSetId and metricId, then takes the session
 * and user ids from the context and passes them along with the query text and the context locale.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery.tool;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.dto.dataquery.MetricCaliberResultDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: query caliber details of a resolved metric.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class DataQueryMetricCaliberTool extends AbstractDataQueryMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dataquery.metric_caliber",
                "DataQuery Metric Caliber",
                "Fetch BI caliber, formula, description, tags, and creator metadata for a resolved metric or calculated measure.",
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
            String metricSetId = stringArg(args, "metricSetId");
            String metricId = stringArg(args, "metricId");
            // Unlike the sibling tools, this uses StringUtils.isBlank, so a whitespace-only id
            // such as "  " is rejected as well as null and empty; the query text is not checked
            // and goes to the service as read.
            if (StringUtils.isBlank(metricSetId)) {
                return failure("metricSetId is required");
            }
            if (StringUtils.isBlank(metricId)) {
                return failure("metricId is required");
            }
            // The context ids use plain null/empty checks, so a whitespace-only session or user id
            // would pass.
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.isEmpty()) {
                return failure("session id is missing in MCP context");
            }
            String userId = resolveUserId(context);
            if (userId == null || userId.isEmpty()) {
                return failure("user id is missing in MCP context");
            }
            MetricCaliberResultDTO result = dataQueryApiService.queryMetricCaliber(query, metricSetId, metricId,
                    sessionId, userId, AgentLocaleUtils.resolveLocale(context));
            return success(result);
        } catch (Exception e) {
            // Any exception is logged and returned as a failure carrying the exception message,
            // which may be null.
            FineLoggerFactory.getLogger().error("DataQueryMetricCaliberTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", primitive("string"));
        properties.put("metricSetId", primitive("string"));
        properties.put("metricId", primitive("string"));
        schema.put("properties", properties);
        // The required list tells the caller what to send; call itself enforces only the two ids.
        schema.put("required", Arrays.asList("query", "metricSetId", "metricId"));
        return schema;
    }

    /**
     * A fresh map per call keeps each property schema a separate mutable instance.
     */
    private Map<String, Object> primitive(String type) {
        Map<String, Object> property = new LinkedHashMap<>();
        property.put("type", type);
        return property;
    }
}
