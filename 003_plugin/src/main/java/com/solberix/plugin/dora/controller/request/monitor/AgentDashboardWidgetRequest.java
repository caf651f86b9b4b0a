/*
 * Request body choosing one widget type, its period and a nullable Integer limit.
 */
package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

@Data
public class AgentDashboardWidgetRequest {

    private AgentDashboardWidgetType widgetType;
    private AgentDashboardPeriod period;
    private Integer limit;
}
