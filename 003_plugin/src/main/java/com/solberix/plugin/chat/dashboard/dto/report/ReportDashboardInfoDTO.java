/*
 * Describes one dashboard by id with its chart and filter widgets, each held in a nested class;
 * Lombok generates accessors, equality, toString and both constructors for all three classes.
 */
package com.solberix.plugin.chat.dashboard.dto.report;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportDashboardInfoDTO {

    private String id;

    /**
     * Starts as an empty list, so a no-args instance never returns null here, though the all-args
     * constructor or setter can still store null.
     */
    private List<ReportDashboardChartWidgetInfoDTO> chartWidgets = new ArrayList<>();

    private List<ReportDashboardFilterWidgetInfoDTO> filterWidgets = new ArrayList<>();

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ReportDashboardFilterWidgetInfoDTO {

        private String widgetId;

        private String widgetName;

        /**
         * As a primitive int this is 0, not null, on an instance built with the no-args
         * constructor.
         */
        private int widgetType;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ReportDashboardChartWidgetInfoDTO {

        private String widgetId;

        private String reportWidgetId;

        private String widgetName;

        private String widgetTitle;

        private int widgetType;
    }
}
