/*
 * Carries the parameters of a dashboard data request as a Lombok bean with accessors, equality and
 * both constructors; only conditions lacks a nullable marker.
 */
package com.solberix.plugin.ai.base.agent.tool.req;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DashboardDataRequestBean {
    private @Nullable String entryId;
    private @Nullable String reportName;
    private @Nullable String widgetName;
    private @Nullable Integer detailTotalRows;
    private Map<String, Object> conditions;
}
