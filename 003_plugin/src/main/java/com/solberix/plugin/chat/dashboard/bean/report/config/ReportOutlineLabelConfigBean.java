/*
 * Describes where charts, tables and files appear in a report outline template and the conditions
 * under which each is imported, with one map per kind, each keyed by the template id. Lombok
 * generates accessors, equals, hashCode, toString and both constructors for the outer class and
 * its three nested entry types. All three entry types locate a dashboard widget by the same fields
 * and carry a map of import conditions; only the table entry has a reportWidgetId and only the
 * file entry has an export type.
 */
package com.solberix.plugin.chat.dashboard.bean.report.config;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportFileExportType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * The all-args constructor takes the maps in declared order (chart, table, file), so reordering
 * fields changes its signature.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportOutlineLabelConfigBean {

    /**
     * 图表出现的地方和对应条件
     * key:template里的id
     */
    private Map<String, OutlineChartConfigBean> chartConfigs;

    /**
     * 表格出现的地方和对应条件
     * key:template里的id
     */
    private Map<String, OutlineTableConfigBean> tableConfigs;
    /**
     * 文件出现的地方和对应条件
     * key:template里的id
     */
    private Map<String, OutlineFileConfigBean> fileConfigs;

    /**
     * Same fields as the chart entry plus exportType.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineFileConfigBean {
        /**
         * The bean does not check that this id matches its map key.
         */
        private String id;
        /**
         * 组件类型
         */
        private int widgetType;
        private ReportFileExportType exportType;
        /**
         * 仪表板的等级 来自接口获取的数据
         */
        private String entryId;
        private String dashboardId;
        /**
         * 仪表板名称
         */
        private String dashboardName;
        /**
         * 导入组件名称
         */
        private String widgetName;
        /**
         * 导入条件 key是控件名，value是信息
         */
        private Map<String, String> conditions;
    }

    /**
     * Same fields as the chart entry plus reportWidgetId.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineTableConfigBean {
        private String id;
        /**
         * 组件类型
         */
        private int widgetType;
        /**
         * 仪表板的等级 来自接口获取的数据
         */
        private String entryId;
        private String dashboardId;

        /**
         * 仪表板名称
         */
        private String dashboardName;
        /**
         * 导入组件名称
         */
        private String widgetName;
        /**
         * 如果是表格 相当于其实是图表里面的一个变量抽取出来的独立命名
         */
        private String reportWidgetId;
        /**
         * 导入条件 key是控件名，value是信息
         */
        private Map<String, String> conditions;
    }

    /**
     * The all-args constructor takes id, widgetType, entryId, dashboardId, dashboardName,
     * widgetName, conditions in that order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineChartConfigBean {
        private String id;
        /**
         * 组件类型
         */
        private int widgetType;
        /**
         * 仪表板的等级 来自接口获取的数据
         */
        private String entryId;

        private String dashboardId;
        /**
         * 仪表板名称
         */
        private String dashboardName;
        /**
         * 导入组件名称
         */
        private String widgetName;
        /**
         * 导入条件 key是控件名，value是信息
         */
        private Map<String, String> conditions;
    }

}
