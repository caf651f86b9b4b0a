/*
 * Lombok data class describing one dashboard entry, the widgets taken from it and a
 * string-to-string conditions map. The three static factories build this same shape from a table,
 * chart or file outline config. Each copies the entry ID, dashboard ID, dashboard name and
 * conditions from the source config. Each also wraps a single widget built from the given widget
 * ID and the source's widget name. Every factory leaves that widget's report mount ID null.
 */
package com.solberix.plugin.chat.dashboard.bean.report.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineDashboardConfigBean {
    private String entryId;
    private String dashboardId;
    private String dashboardName;
    private List<ReportOutlineWidgetConfigBean> widgetConfigs;
    private Map<String, String> conditions;

    /**
     * Table variant; the widget list comes from Collections.singletonList, so it holds exactly one
     * element, and adding or removing widgets throws UnsupportedOperationException.
     */
    public static ReportOutlineDashboardConfigBean getReportOutlineDashboardConfigBean(String widgetId,
                                                                                       ReportOutlineLabelConfigBean.OutlineTableConfigBean outlineTableConfigBean) {
        ReportOutlineWidgetConfigBean reportOutlineWidgetConfigBean = new ReportOutlineWidgetConfigBean(widgetId, null, outlineTableConfigBean.getWidgetName());
        return new ReportOutlineDashboardConfigBean(outlineTableConfigBean.getEntryId(),
                outlineTableConfigBean.getDashboardId(),
                outlineTableConfigBean.getDashboardName(),
                Collections.singletonList(reportOutlineWidgetConfigBean),
                outlineTableConfigBean.getConditions());
    }

    /**
     * Chart variant, the same in shape as the table one; the Lombok constructor stores the
     * conditions map by reference, so changes to it show in both objects.
     */
    public static ReportOutlineDashboardConfigBean getReportOutlineDashboardConfigBean(String widgetId,
                                                                                       ReportOutlineLabelConfigBean.OutlineChartConfigBean outlineChartConfigBean) {
        ReportOutlineWidgetConfigBean reportOutlineWidgetConfigBean = new ReportOutlineWidgetConfigBean(widgetId, null, outlineChartConfigBean.getWidgetName());
        return new ReportOutlineDashboardConfigBean(outlineChartConfigBean.getEntryId(),
                outlineChartConfigBean.getDashboardId(),
                outlineChartConfigBean.getDashboardName(),
                Collections.singletonList(reportOutlineWidgetConfigBean),
                outlineChartConfigBean.getConditions());
    }

    /**
     * File variant; a null source config throws NullPointerException at its first getter call.
     */
    public static ReportOutlineDashboardConfigBean getReportOutlineDashboardConfigBean(String widgetId,
                                                                                       ReportOutlineLabelConfigBean.OutlineFileConfigBean outlineFileConfigBean) {
        ReportOutlineWidgetConfigBean reportOutlineWidgetConfigBean = new ReportOutlineWidgetConfigBean(widgetId, null, outlineFileConfigBean.getWidgetName());
        return new ReportOutlineDashboardConfigBean(outlineFileConfigBean.getEntryId(),
                outlineFileConfigBean.getDashboardId(),
                outlineFileConfigBean.getDashboardName(),
                Collections.singletonList(reportOutlineWidgetConfigBean),
                outlineFileConfigBean.getConditions());
    }

    /**
     * One widget within a dashboard entry; the factories above set only its ID and name.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ReportOutlineWidgetConfigBean {
        /**
         * 组件ID
         */
        private String id;
        /**
         * 挂载到报告的组件ID
         */
        private String reportWidgetId;
        /**
         * 组件名称
         */
        private String widgetName;
    }
}
