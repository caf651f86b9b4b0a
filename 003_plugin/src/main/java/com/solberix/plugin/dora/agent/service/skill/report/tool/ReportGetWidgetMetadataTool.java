/*
 * Gathers metadata for one dashboard to drive report generation. `call` builds a
 * `ReportOutlineDashboardConfigBean` from the dashboard id, name and widget configs sent by the
 * agent. It passes the bean as a one-element list to `ReportOutlineTranscriptConverter`. From the
 * first result, it returns chart widget metadata, filter control metadata and the converter's
 * real-to-original widget id mapping.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.report.DashboardPreparationResult;
import com.solberix.plugin.chat.dashboard.report.ReportOutlineTranscriptConverter;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

@AutoBind
public class ReportGetWidgetMetadataTool extends AbstractReportMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition("report.get_widget_metadata", "Report Widget Metadata",
            "Get dashboard widget schemas and filter widget metadata for report generation.",
            inputSchema(), Collections.<String, Object>emptyMap(), ToolAnnotations.builder().build());
    }

    @Override
    @SuppressWarnings("unchecked")
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            String dashboardId = stringArg(args, "dashboardId");
            String dashboardName = stringArg(args, "dashboardName");
            // The configs are kept as an untyped object here and converted below. A request with
            // null arguments throws at this call, and the catch turns that into a failure result.
            Object widgetConfigs = args.get("widgetConfigs");
            ReportOutlineDashboardConfigBean dashboardConfigBean = new ReportOutlineDashboardConfigBean();
            dashboardConfigBean.setDashboardId(dashboardId);
            dashboardConfigBean.setDashboardName(dashboardName);
            // Serializing to a JSON string and parsing it back turns the agent's loose list of
            // maps into typed widget config beans. For example,
            // `[{"id":"w1","widgetName":"Sales"}]` becomes one bean with those values bound by
            // fastjson2 to its properties.
            dashboardConfigBean.setWidgetConfigs(JSON.parseArray(JSON.toJSONString(widgetConfigs),
                ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean.class));
            // The converter takes a list, so the single dashboard is wrapped in a one-element
            // list, and only the first result is read below.
            List<DashboardPreparationResult> results = ReportOutlineTranscriptConverter
                .convertDashboardWidgetsAndMetaInfos(Collections.singletonList(dashboardConfigBean));
            // Fails when there is no result, the result is null, or it has no chart widget
            // metadata; checking the result for null first keeps the chained getter from throwing.
            if (results.isEmpty() || results.get(0) == null || results.get(0).getDashboardChartWidgetMetaInfo() == null) {
                return failure("dashboard metadata not found");
            }
            DashboardPreparationResult result = results.get(0);
            Map<String, Object> structured = new LinkedHashMap<String, Object>();
            structured.put("dashboardId", dashboardId);
            structured.put("dashboardName", dashboardName);
            // Widgets come from the chart widget metadata, while controls come straight from the
            // result's filter widget list.
            structured.put("widgets", result.getDashboardChartWidgetMetaInfo().getChartWidgetMetaInfos());
            structured.put("controls", result.getFilterWidgetMetaInfos());
            // The id mapping is passed through unchanged, so the caller can relate widget ids in
            // this output to the ids it sent.
            structured.put("realWidgetIdToOriginalWidgetId", result.getRealWidgetIdToOriginalWidgetId());
            return success(structured);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ReportGetWidgetMetadataTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("dashboardId", property("string"));
        properties.put("dashboardName", property("string"));
        properties.put("widgetConfigs", widgetConfigsProperty());
        schema.put("properties", properties);
        // `dashboardName` is optional, so `call` may echo a null name in its result.
        schema.put("required", Arrays.asList("dashboardId", "widgetConfigs"));
        return schema;
    }

    /**
     * Describes `widgetConfigs` as an array of objects. Each item requires only `id`, while
     * `reportWidgetId` and `widgetName` may be omitted.
     */
    private Map<String, Object> widgetConfigsProperty() {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", "array");
        Map<String, Object> items = new LinkedHashMap<String, Object>();
        items.put("type", "object");
        Map<String, Object> itemProps = new LinkedHashMap<String, Object>();
        itemProps.put("id", property("string"));
        itemProps.put("reportWidgetId", property("string"));
        itemProps.put("widgetName", property("string"));
        items.put("properties", itemProps);
        items.put("required", Arrays.asList("id"));
        property.put("items", items);
        return property;
    }

    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }
}
