/*
 * Lists the two widget kinds a widget request can name: a summary and a usage ranking.
 */
package com.solberix.plugin.dora.controller.request.monitor;

public enum AgentDashboardWidgetType {
    SUMMARY,
    USAGE_RANKING
}
