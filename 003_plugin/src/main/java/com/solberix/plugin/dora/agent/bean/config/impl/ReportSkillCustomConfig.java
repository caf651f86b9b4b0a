/*
 * Holds a report skill's outline settings as mutable Lombok beans and converts them both ways to
 * and from the chat dashboard's ReportOutlineConfigBean. toReportOutlineConfigBean walks this
 * object's four maps down through data sources, dashboards and widgets, rebuilding each level as
 * the matching bean type. fromReportOutlineConfigBean walks a bean the same way to build a new
 * instance. Each from-helper mirrors a convert-helper field for field, so a field added on one
 * side needs the same change in its opposite helper. Each call builds new maps and lists and keeps
 * null containers and null entries as null.
 */
package com.solberix.plugin.dora.agent.bean.config.impl;

import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDataSourceConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportFileExportType;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode, a no-args and an all-args constructor, and
 * a builder; fromReportOutlineConfigBean builds instances only through the builder.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportSkillCustomConfig implements SkillCustomConfig {
    private Boolean isSectionConfig = false;

    private String reportOutline;

    /**
     * Data-source settings by key; the map key and each value's own key field are copied
     * separately, and nothing here checks that they agree.
     */
    private Map<String, ReportOutlineDataSourceConfig> dataSourceConfigs;

    /**
     * This map and the two below are grouped into one ReportOutlineLabelConfigBean on conversion
     * rather than set on the outline bean directly.
     */
    private Map<String, OutlineChartConfig> chartConfigs;

    private Map<String, OutlineTableConfig> tableConfigs;

    private Map<String, OutlineFileConfig> fileDownloadConfigs;

    /**
     * Same fields as OutlineChartConfig plus exportType, declared third, right after widgetType;
     * the positional constructor calls in fromFileConfigs and convertFileConfigs depend on that
     * order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineFileConfig {
        private String id;

        /**
         * A primitive int, so it reads 0 when unset and can never be null, unlike the boxed and
         * reference fields around it.
         */
        private int widgetType;

        private ReportFileExportType exportType;

        private String entryId;

        private String dashboardId;

        private String dashboardName;

        private String widgetName;

        /**
         * Both conversions pass this map straight from the getter without building a new map here,
         * as they do for every conditions field in this class.
         */
        private Map<String, String> conditions;
    }

    /**
     * OutlineChartConfig's fields plus reportWidgetId between widgetName and conditions; entryId,
     * dashboardId, dashboardName, widgetName and reportWidgetId are all Strings, so reordering
     * them would still compile while the positional calls in fromTableConfigs and
     * convertTableConfigs silently swap values.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineTableConfig {
        private String id;

        private int widgetType;

        private String entryId;

        private String dashboardId;

        private String dashboardName;

        private String widgetName;

        private String reportWidgetId;

        private Map<String, String> conditions;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OutlineChartConfig {
        private String id;

        private int widgetType;

        private String entryId;

        private String dashboardId;

        private String dashboardName;

        private String widgetName;

        private Map<String, String> conditions;
    }

    /**
     * Innermost level of the data-source tree, one element of ReportOutlineDashboardConfig's
     * widget list, mapped to the nested ReportOutlineWidgetConfigBean type.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportOutlineWidgetConfig {
        private String id;

        private String reportWidgetId;

        private String widgetName;
    }

    /**
     * Middle level of the tree, one element of ReportOutlineDataSourceConfig's list; both
     * conversions keep its widget list in index order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportOutlineDashboardConfig {

        private String entryId;

        private String dashboardId;

        private String dashboardName;

        private List<ReportOutlineWidgetConfig> widgetConfigs;

        private Map<String, String> conditions;
    }

    /**
     * Top level of the data-source tree, stored as the values of dataSourceConfigs.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ReportOutlineDataSourceConfig {

        private String key;

        private List<ReportOutlineDashboardConfig> dashboardConfigs;
    }

    /**
     * Builds the label bean from the three widget maps first, then the outline bean; a label bean
     * is passed even when all three maps are null. The convert helpers read only their arguments,
     * not this object's fields.
     */
    public ReportOutlineConfigBean toReportOutlineConfigBean() {
        ReportOutlineLabelConfigBean labelConfigs = new ReportOutlineLabelConfigBean(
                convertChartConfigs(this.chartConfigs),
                convertTableConfigs(this.tableConfigs),
                convertFileConfigs(this.fileDownloadConfigs)
        );
        // isSectionConfig goes through as the Boolean it holds, so a null on a builder-made
        // instance reaches the bean unchanged.
        return new ReportOutlineConfigBean(
                this.isSectionConfig,
                this.reportOutline,
                convertDataSourceConfigs(this.dataSourceConfigs),
                labelConfigs
        );
    }

    /**
     * Reverse of toReportOutlineConfigBean: returns null for a null bean, and a null
     * getLabelConfigs() leaves chartConfigs, tableConfigs and fileDownloadConfigs null instead of
     * throwing.
     */
    public static ReportSkillCustomConfig fromReportOutlineConfigBean(ReportOutlineConfigBean reportOutlineConfigBean) {
        if (reportOutlineConfigBean == null) {
            return null;
        }
        ReportOutlineLabelConfigBean labelConfigBean = reportOutlineConfigBean.getLabelConfigs();
        return ReportSkillCustomConfig.builder()
                .isSectionConfig(reportOutlineConfigBean.getIsSectionConfig())
                .reportOutline(reportOutlineConfigBean.getReportOutline())
                .dataSourceConfigs(fromDataSourceConfigs(reportOutlineConfigBean.getDataSourceConfigs()))
                .chartConfigs(labelConfigBean == null ? null : fromChartConfigs(labelConfigBean.getChartConfigs()))
                .tableConfigs(labelConfigBean == null ? null : fromTableConfigs(labelConfigBean.getTableConfigs()))
                .fileDownloadConfigs(labelConfigBean == null ? null : fromFileConfigs(labelConfigBean.getFileConfigs()))
                .build();
    }

    /**
     * Rebuilds the data-source map into a new HashMap, keeping each key and descending into the
     * dashboard lists; a null map gives null and an empty map gives an empty HashMap. For example
     * {"a": bean, "b": null} becomes {"a": new config, "b": null}, since a null value stays under
     * its key rather than being dropped.
     */
    private static Map<String, ReportOutlineDataSourceConfig> fromDataSourceConfigs(Map<String, ReportOutlineDataSourceConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        // HashMap keeps no iteration order from the source map, so entry order after conversion is
        // not defined.
        Map<String, ReportOutlineDataSourceConfig> targetConfigs = new HashMap<>();
        for (Map.Entry<String, ReportOutlineDataSourceConfigBean> entry : sourceConfigs.entrySet()) {
            ReportOutlineDataSourceConfigBean configBean = entry.getValue();
            if (configBean == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            // Copies the value's own key field, which may differ from the map key used for put.
            targetConfigs.put(entry.getKey(), new ReportOutlineDataSourceConfig(
                    configBean.getKey(),
                    fromDashboardConfigs(configBean.getDashboardConfigs())
            ));
        }
        return targetConfigs;
    }

    /**
     * Keeps list length and order: a null element becomes null at the same index, so [d1, null,
     * d2] maps to [c1, null, c2].
     */
    private static List<ReportOutlineDashboardConfig> fromDashboardConfigs(List<ReportOutlineDashboardConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        List<ReportOutlineDashboardConfig> targetConfigs = new ArrayList<>();
        for (ReportOutlineDashboardConfigBean configBean : sourceConfigs) {
            if (configBean == null) {
                targetConfigs.add(null);
                continue;
            }
            // Arguments follow ReportOutlineDashboardConfig's field order: entryId, dashboardId,
            // dashboardName, widgetConfigs, then conditions.
            targetConfigs.add(new ReportOutlineDashboardConfig(
                    configBean.getEntryId(),
                    configBean.getDashboardId(),
                    configBean.getDashboardName(),
                    fromWidgetConfigs(configBean.getWidgetConfigs()),
                    configBean.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Converts the nested widget beans into ReportOutlineWidgetConfig index for index, with the
     * same null rules as fromDashboardConfigs.
     */
    private static List<ReportOutlineWidgetConfig> fromWidgetConfigs(List<com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        List<ReportOutlineWidgetConfig> targetConfigs = new ArrayList<>();
        for (ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean configBean : sourceConfigs) {
            if (configBean == null) {
                targetConfigs.add(null);
                continue;
            }
            targetConfigs.add(new ReportOutlineWidgetConfig(
                    configBean.getId(),
                    configBean.getReportWidgetId(),
                    configBean.getWidgetName()
            ));
        }
        return targetConfigs;
    }

    /**
     * Copies all seven chart fields in declaration order into a new HashMap; a null value stays
     * null under its key, and a null map gives null.
     */
    private static Map<String, OutlineChartConfig> fromChartConfigs(Map<String, com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean.OutlineChartConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, OutlineChartConfig> targetConfigs = new HashMap<>();
        for (Map.Entry<String, com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean.OutlineChartConfigBean> entry : sourceConfigs.entrySet()) {
            ReportOutlineLabelConfigBean.OutlineChartConfigBean configBean = entry.getValue();
            if (configBean == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new OutlineChartConfig(
                    configBean.getId(),
                    configBean.getWidgetType(),
                    configBean.getEntryId(),
                    configBean.getDashboardId(),
                    configBean.getDashboardName(),
                    configBean.getWidgetName(),
                    configBean.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Works like fromChartConfigs with one extra argument, reportWidgetId, passed seventh before
     * conditions to match OutlineTableConfig's field order.
     */
    private static Map<String, OutlineTableConfig> fromTableConfigs(Map<String, com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean.OutlineTableConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, OutlineTableConfig> targetConfigs = new HashMap<>();
        for (Map.Entry<String, com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean.OutlineTableConfigBean> entry : sourceConfigs.entrySet()) {
            ReportOutlineLabelConfigBean.OutlineTableConfigBean configBean = entry.getValue();
            if (configBean == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new OutlineTableConfig(
                    configBean.getId(),
                    configBean.getWidgetType(),
                    configBean.getEntryId(),
                    configBean.getDashboardId(),
                    configBean.getDashboardName(),
                    configBean.getWidgetName(),
                    configBean.getReportWidgetId(),
                    configBean.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Works like fromChartConfigs with one extra argument, exportType, passed third so it lands
     * after widgetType.
     */
    private static Map<String, OutlineFileConfig> fromFileConfigs(Map<String, com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineLabelConfigBean.OutlineFileConfigBean> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, OutlineFileConfig> targetConfigs = new HashMap<>();
        for (Map.Entry<String, ReportOutlineLabelConfigBean.OutlineFileConfigBean> entry : sourceConfigs.entrySet()) {
            ReportOutlineLabelConfigBean.OutlineFileConfigBean configBean = entry.getValue();
            if (configBean == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new OutlineFileConfig(
                    configBean.getId(),
                    configBean.getWidgetType(),
                    configBean.getExportType(),
                    configBean.getEntryId(),
                    configBean.getDashboardId(),
                    configBean.getDashboardName(),
                    configBean.getWidgetName(),
                    configBean.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Mirror of fromDataSourceConfigs: null map gives null, null values stay null under their
     * keys, and the value's key field is copied as it stands.
     */
    private Map<String, ReportOutlineDataSourceConfigBean> convertDataSourceConfigs(Map<String, ReportOutlineDataSourceConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, ReportOutlineDataSourceConfigBean> targetConfigs = new HashMap<>();
        for (Map.Entry<String, ReportOutlineDataSourceConfig> entry : sourceConfigs.entrySet()) {
            ReportOutlineDataSourceConfig config = entry.getValue();
            if (config == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new ReportOutlineDataSourceConfigBean(
                    config.getKey(),
                    convertDashboardConfigs(config.getDashboardConfigs())
            ));
        }
        return targetConfigs;
    }

    /**
     * Keeps list order and null elements at their indexes, and converts each dashboard's widget
     * list through convertWidgetConfigs.
     */
    private List<ReportOutlineDashboardConfigBean> convertDashboardConfigs(List<ReportOutlineDashboardConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        List<ReportOutlineDashboardConfigBean> targetConfigs = new ArrayList<>();
        for (ReportOutlineDashboardConfig config : sourceConfigs) {
            if (config == null) {
                targetConfigs.add(null);
                continue;
            }
            targetConfigs.add(new ReportOutlineDashboardConfigBean(
                    config.getEntryId(),
                    config.getDashboardId(),
                    config.getDashboardName(),
                    convertWidgetConfigs(config.getWidgetConfigs()),
                    config.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Returns null for a null widget list rather than an empty one, so a dashboard whose
     * widgetConfigs is null keeps null in the bean.
     */
    private List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> convertWidgetConfigs(List<ReportOutlineWidgetConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> targetConfigs = new ArrayList<>();
        for (ReportOutlineWidgetConfig config : sourceConfigs) {
            if (config == null) {
                targetConfigs.add(null);
                continue;
            }
            targetConfigs.add(new ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean(
                    config.getId(),
                    config.getReportWidgetId(),
                    config.getWidgetName()
            ));
        }
        return targetConfigs;
    }

    /**
     * Maps each chart config to an OutlineChartConfigBean with the same seven values in field
     * order; e.g. {"c1": cfg, "c2": null} gives {"c1": bean, "c2": null}.
     */
    private Map<String, ReportOutlineLabelConfigBean.OutlineChartConfigBean> convertChartConfigs(Map<String, OutlineChartConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, ReportOutlineLabelConfigBean.OutlineChartConfigBean> targetConfigs = new HashMap<>();
        for (Map.Entry<String, OutlineChartConfig> entry : sourceConfigs.entrySet()) {
            OutlineChartConfig config = entry.getValue();
            if (config == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new ReportOutlineLabelConfigBean.OutlineChartConfigBean(
                    config.getId(),
                    config.getWidgetType(),
                    config.getEntryId(),
                    config.getDashboardId(),
                    config.getDashboardName(),
                    config.getWidgetName(),
                    config.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * Table counterpart of convertChartConfigs, with eight arguments and reportWidgetId seventh,
     * matching fromTableConfigs.
     */
    private Map<String, ReportOutlineLabelConfigBean.OutlineTableConfigBean> convertTableConfigs(Map<String, OutlineTableConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, ReportOutlineLabelConfigBean.OutlineTableConfigBean> targetConfigs = new HashMap<>();
        for (Map.Entry<String, OutlineTableConfig> entry : sourceConfigs.entrySet()) {
            OutlineTableConfig config = entry.getValue();
            if (config == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new ReportOutlineLabelConfigBean.OutlineTableConfigBean(
                    config.getId(),
                    config.getWidgetType(),
                    config.getEntryId(),
                    config.getDashboardId(),
                    config.getDashboardName(),
                    config.getWidgetName(),
                    config.getReportWidgetId(),
                    config.getConditions()
            ));
        }
        return targetConfigs;
    }

    /**
     * File counterpart of convertChartConfigs, with eight arguments and exportType third, right
     * after widgetType, matching fromFileConfigs.
     */
    private Map<String, ReportOutlineLabelConfigBean.OutlineFileConfigBean> convertFileConfigs(Map<String, OutlineFileConfig> sourceConfigs) {
        if (sourceConfigs == null) {
            return null;
        }
        Map<String, ReportOutlineLabelConfigBean.OutlineFileConfigBean> targetConfigs = new HashMap<>();
        for (Map.Entry<String, OutlineFileConfig> entry : sourceConfigs.entrySet()) {
            OutlineFileConfig config = entry.getValue();
            if (config == null) {
                targetConfigs.put(entry.getKey(), null);
                continue;
            }
            targetConfigs.put(entry.getKey(), new ReportOutlineLabelConfigBean.OutlineFileConfigBean(
                    config.getId(),
                    config.getWidgetType(),
                    config.getExportType(),
                    config.getEntryId(),
                    config.getDashboardId(),
                    config.getDashboardName(),
                    config.getWidgetName(),
                    config.getConditions()
            ));
        }
        return targetConfigs;
    }
}
