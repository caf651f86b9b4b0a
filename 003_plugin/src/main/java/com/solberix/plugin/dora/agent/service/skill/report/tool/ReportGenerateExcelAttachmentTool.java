/*
 * Creates an Excel attachment for a report widget. It requires widget and report ids plus the
 * caller's user authority, then fetches the widget's chart data through
 * `ReportDashboardDataFetchHelper` with the given conditions. It passes the first data entry and
 * the widget name to `DashboardReportAssistant`, which returns an attachment id. The result
 * carries that id and the widget name as `fileName`.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.report.DashboardReportAssistant;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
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
public class ReportGenerateExcelAttachmentTool extends AbstractReportMcpTool {

    /**
     * The assistant is looked up once when the tool is constructed, and every call on this
     * instance shares it.
     */
    private final DashboardReportAssistant dashboardReportAssistant =
        ConversationContext.getBean(DashboardReportAssistant.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition("report.generate_excel_attachment", "Report Excel Attachment",
            "Generate an Excel attachment for a report widget.", inputSchema(), Collections.<String, Object>emptyMap(),
            ToolAnnotations.builder().build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            // The request is not null-checked here; a null request throws, and the catch below
            // turns that into a failure result.
            Map<String, Object> args = request.getArguments();
            String widgetId = stringArg(args, "widgetId");
            String widgetName = stringArg(args, "widgetName");
            String reportId = stringArg(args, "reportId");
            UserAuthority userAuthority = resolveUserAuthority(context);
            // Only null is rejected here, so empty ids pass through. `widgetName` is not checked
            // at all, even though the schema requires it.
            if (widgetId == null || reportId == null || userAuthority == null) {
                return failure("widgetId, reportId or userAuthority is missing");
            }
            List<ChartDataBean> chartDataBeans = ReportDashboardDataFetchHelper.getChartDataBeans(
                reportId, widgetId, mapArg(args, "conditions"), userAuthority);
            // Only the first chart data entry is used. An empty list passes null to the assistant.
            ChartDataBean chartDataBean = chartDataBeans.isEmpty() ? null : chartDataBeans.get(0);
            String attachmentId = dashboardReportAssistant.generateExcelAttachmentId(chartDataBean, widgetName);
            Map<String, Object> structured = new LinkedHashMap<String, Object>();
            structured.put("attachmentId", attachmentId);
            // The file name is the widget name exactly as given; no extension is added here.
            structured.put("fileName", widgetName);
            return success(structured);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("ReportGenerateExcelAttachmentTool failed", e);
            return failure(e.getMessage());
        }
    }

    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        properties.put("widgetId", property("string"));
        properties.put("widgetName", property("string"));
        properties.put("reportId", property("string"));
        properties.put("conditions", property("object"));
        schema.put("properties", properties);
        // The schema lists all four arguments as required, but `call` itself enforces only
        // `widgetId` and `reportId`.
        schema.put("required", Arrays.asList("widgetId", "widgetName", "reportId", "conditions"));
        return schema;
    }

    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }
}
