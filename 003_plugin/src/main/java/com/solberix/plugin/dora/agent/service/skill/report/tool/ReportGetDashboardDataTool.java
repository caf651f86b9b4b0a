/*
 * Returns one report widget's data for AI-driven report generation. `call` checks that both ids
 * and the user authority are present. It then lets `ReportDashboardDataFetchHelper` fetch the data
 * with the optional conditions, and returns the widget id with the helper's data list and meta
 * list.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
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

@AutoBind
public class ReportGetDashboardDataTool extends AbstractReportMcpTool {

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition("report.get_dashboard_data", "Report Dashboard Data",
            "Get widget data for report generation.", inputSchema(), Collections.<String, Object>emptyMap(),
            ToolAnnotations.builder().build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            // Like the Excel tool, this assumes a non-null request; a null one ends in the catch
            // as a failure.
            Map<String, Object> args = request.getArguments();
            String widgetId = stringArg(args, "widgetId");
            String reportId = stringArg(args, "reportId");
            UserAuthority userAuthority = resolveUserAuthority(context);
            // Only null is rejected here, so an empty id reaches the data fetch helper.
            if (widgetId == null || reportId == null || userAuthority == null) {
                return failure("widgetId, reportId or userAuthority is missing");
            }
            // The helper receives the caller's authority and conditions, so the data is fetched
            // with those conditions under the requesting user's authority.
            ReportDashboardDataFetchHelper.DashboardDataFetchResult chartDataResult =
                ReportDashboardDataFetchHelper.getChartRowDataBeansForAi(reportId, widgetId,
                    mapArg(args, "conditions"), userAuthority);
            Map<String, Object> structured = new LinkedHashMap<String, Object>();
            // Echoing `widgetId` lets the caller match data to the widget when several widgets are
            // fetched one by one.
            structured.put("widgetId", widgetId);
            // The data list and the meta list are returned side by side as the helper built them,
            // with no reshaping here.
            structured.put("chartDataList", chartDataResult.getChartDataList());
            structured.put("chartDataMetaList", chartDataResult.getChartDataMetaList());
            return success(structured);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ReportGetDashboardDataTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("widgetId", property("string"));
        properties.put("reportId", property("string"));
        properties.put("conditions", property("object"));
        schema.put("properties", properties);
        // The schema lists `conditions` as required, but `call` itself checks only the two ids.
        schema.put("required", Arrays.asList("widgetId", "reportId", "conditions"));
        return schema;
    }

    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }
}
