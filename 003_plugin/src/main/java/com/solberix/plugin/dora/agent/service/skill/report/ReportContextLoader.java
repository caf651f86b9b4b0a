/*
 * Builds the per-section inputs for report generation from a report outline configuration, using a
 * ReportContext as the shared state. loadGlobalDashboardContext collects dashboard configs from
 * every data source and merges them by dashboard id. It converts them through
 * ReportOutlineTranscriptConverter and fills the context's three caches, all keyed by dashboard
 * id. loadPreparedSections and loadSingleWidgetPreparedSection then read those caches. For each
 * section they resolve the section's dashboards and derive chart schemas, per-widget filter
 * contexts and a real-to-original widget id map.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.chat.dashboard.api.report.helper.ReportOutlineLabelConfigHelper;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDataSourceConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportFilterWidgetInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportPreparedSectionBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.report.DashboardPreparationResult;
import com.solberix.plugin.chat.dashboard.report.ReportDashboardDataHelper;
import com.solberix.plugin.chat.dashboard.report.ReportOutlineTranscriptConverter;
import com.solberix.utils.CollectionUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class ReportContextLoader {

    private ReportContextLoader() {
    }

    /**
     * Returns silently, leaving the caches untouched, when the context, its outline config or its
     * data-source map is missing or empty. Otherwise it adds or replaces one entry per converted
     * dashboard in each of the three caches.
     */
    public static void loadGlobalDashboardContext(ReportContext reportCtx) {
        List<ReportOutlineDashboardConfigBean> dashboardConfigs = new ArrayList<>();
        if (reportCtx == null
            || reportCtx.getReportOutlineConfigBean() == null
            || CollectionUtils.isEmptyMap(reportCtx.getReportOutlineConfigBean().getDataSourceConfigs())) {
            return;
        }

        // Data sources are walked in the map's own iteration order, which decides which config of
        // a dashboard is seen first and so supplies its entry id, name and conditions in the
        // merge. Null data sources and those without dashboards add nothing.
        for (ReportOutlineDataSourceConfigBean dataSourceConfig : reportCtx.getReportOutlineConfigBean().getDataSourceConfigs().values()) {
            if (dataSourceConfig != null && !CollectionUtils.isEmpty(dataSourceConfig.getDashboardConfigs())) {
                dashboardConfigs.addAll(dataSourceConfig.getDashboardConfigs());
            }
        }

        // Merging before conversion means each dashboard id reaches the converter once, carrying
        // the union of its widgets from all data sources.
        List<ReportOutlineDashboardConfigBean> mergedDashboardConfigs = mergeDashboardConfigsByDashboardId(dashboardConfigs);
        List<DashboardPreparationResult> dashboardPreparationResults =
            ReportOutlineTranscriptConverter.convertDashboardWidgetsAndMetaInfos(mergedDashboardConfigs);
        for (DashboardPreparationResult dashboardPreparationResult : dashboardPreparationResults) {
            // The dashboard id is read from the chart meta info, so a result without it cannot be
            // keyed and none of the three caches gets an entry for that dashboard.
            if (dashboardPreparationResult == null || dashboardPreparationResult.getDashboardChartWidgetMetaInfo() == null) {
                continue;
            }
            DashboardChartWidgetMetaInfo dashboardChartWidgetMetaInfo = dashboardPreparationResult.getDashboardChartWidgetMetaInfo();
            // All three puts use the same key, which keeps the caches aligned per dashboard; put
            // replaces any earlier entry, so a repeated dashboard id keeps the last result.
            reportCtx.getDashboardChartWidgetMetaInfoCache().put(dashboardChartWidgetMetaInfo.getDashboardId(), dashboardChartWidgetMetaInfo);
            reportCtx.getFilterWidgetMetaInfoCache().put(dashboardChartWidgetMetaInfo.getDashboardId(), dashboardPreparationResult.getFilterWidgetMetaInfos());
            reportCtx.getRealWidgetIdToOriginalWidgetIdCache().put(dashboardChartWidgetMetaInfo.getDashboardId(), dashboardPreparationResult.getRealWidgetIdToOriginalWidgetId());
        }
    }

    /**
     * Produces one prepared section per outline string, in input order, with duplicates giving
     * duplicate sections. A null context or a null or empty outline list yields an empty mutable
     * list. The result depends on the caches that loadGlobalDashboardContext fills.
     */
    public static List<ReportPreparedSectionBean> loadPreparedSections(
        ReportContext reportCtx,
        List<String> sectionOutlines
    ) {
        List<ReportPreparedSectionBean> preparedSections = new ArrayList<>();
        if (reportCtx == null || CollectionUtils.isEmpty(sectionOutlines)) {
            return preparedSections;
        }
        for (String sectionOutline : sectionOutlines) {
            preparedSections.add(loadPreparedSection(
                sectionOutline,
                reportCtx.getReportOutlineConfigBean(),
                reportCtx.getDashboardChartWidgetMetaInfoCache(),
                reportCtx.getFilterWidgetMetaInfoCache(),
                reportCtx.getRealWidgetIdToOriginalWidgetIdCache()
            ));
        }
        return preparedSections;
    }

    /**
     * Builds a section for one given dashboard config without consulting the report outline, so
     * the outline text is "" and the chart schema list is always empty. A null config, or one with
     * no widgets, returns a bean whose collections are all empty. With a null context, each widget
     * still gets a filter context, but its filter-info map is empty.
     */
    public static ReportPreparedSectionBean loadSingleWidgetPreparedSection(
        ReportContext reportCtx,
        ReportOutlineDashboardConfigBean dashboardConfigBean
    ) {
        if (dashboardConfigBean == null || CollectionUtils.isEmpty(dashboardConfigBean.getWidgetConfigs())) {
            return new ReportPreparedSectionBean(
                "",
                Collections.<ReportOutlineDashboardConfigBean>emptyList(),
                Collections.<ChartWidgetMetaInfo>emptyList(),
                Collections.<String, ReportWidgetFilterContextBean>emptyMap(),
                Collections.<String, String>emptyMap()
        );
    }

        Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap =
            buildSectionWidgetFilterContextMap(
                Collections.singletonList(dashboardConfigBean),
                reportCtx == null ? Collections.<String, Map<String, WidgetMetaInfo>>emptyMap() : reportCtx.getFilterWidgetMetaInfoCache()
            );
        Map<String, String> realWidgetIdToOriginalWidgetId =
            reportCtx == null
                ? Collections.<String, String>emptyMap()
                : reportCtx.getRealWidgetIdToOriginalWidgetIdCache().getOrDefault(
                    dashboardConfigBean.getDashboardId(),
                    Collections.<String, String>emptyMap()
                );
        // The id map is copied into a new LinkedHashMap so the returned section does not hand out
        // the cached map instance.
        return new ReportPreparedSectionBean(
            "",
            Collections.singletonList(dashboardConfigBean),
            Collections.<ChartWidgetMetaInfo>emptyList(),
            widgetFilterContextMap,
            new LinkedHashMap<>(realWidgetIdToOriginalWidgetId)
        );
    }

    /**
     * The dashboard configs are resolved first because the three builders that follow all take
     * them as input.
     */
    private static ReportPreparedSectionBean loadPreparedSection(
        String sectionOutline,
        ReportOutlineConfigBean reportOutlineConfigBean,
        Map<String, DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfoCache,
        Map<String, Map<String, WidgetMetaInfo>> filterWidgetMetaInfoCache,
        Map<String, Map<String, String>> realWidgetIdToOriginalWidgetIdCache
    ) {
        List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs =
            buildSectionDashboardConfigs(sectionOutline, reportOutlineConfigBean);
        List<ChartWidgetMetaInfo> sectionDashboardWidgetSchemas =
            buildSectionDashboardSchemas(sectionDashboardConfigs, dashboardChartWidgetMetaInfoCache, realWidgetIdToOriginalWidgetIdCache);
        Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap =
            buildSectionWidgetFilterContextMap(
                sectionDashboardConfigs,
                filterWidgetMetaInfoCache
            );
        Map<String, String> realWidgetIdToOriginalWidgetId =
            buildSectionRealWidgetIdToOriginalWidgetId(
                sectionDashboardConfigs,
                realWidgetIdToOriginalWidgetIdCache
            );
        return new ReportPreparedSectionBean(
            sectionOutline,
            sectionDashboardConfigs,
            sectionDashboardWidgetSchemas,
            widgetFilterContextMap,
            realWidgetIdToOriginalWidgetId
        );
    }

    /**
     * Groups configs by dashboard id in first-seen order and skips nulls and blank ids. The first
     * config of an id supplies entry id, name and conditions, so later conditions are discarded.
     * Widgets are unioned by id with the first one kept. For example, A{w1,w2}, B{}, A{w2,w3}
     * gives A{w1,w2,w3}, B{}. Dashboards without widgets still appear, with an empty list.
     */
    private static List<ReportOutlineDashboardConfigBean> mergeDashboardConfigsByDashboardId(
        List<ReportOutlineDashboardConfigBean> dashboardConfigs
    ) {
        Map<String, ReportOutlineDashboardConfigBean> mergedDashboardConfigMap = new LinkedHashMap<>();
        for (ReportOutlineDashboardConfigBean dashboardConfig : dashboardConfigs) {
            if (dashboardConfig == null || StringUtils.isBlank(dashboardConfig.getDashboardId())) {
                continue;
            }
            ReportOutlineDashboardConfigBean mergedDashboardConfig = mergedDashboardConfigMap.get(dashboardConfig.getDashboardId());
            if (mergedDashboardConfig == null) {
                // The merged bean gets a fresh ArrayList, so adding widgets below leaves the input
                // configs' widget lists unchanged.
                mergedDashboardConfig = new ReportOutlineDashboardConfigBean(
                    dashboardConfig.getEntryId(),
                    dashboardConfig.getDashboardId(),
                    dashboardConfig.getDashboardName(),
                    new ArrayList<>(),
                    dashboardConfig.getConditions()
                );
                mergedDashboardConfigMap.put(dashboardConfig.getDashboardId(), mergedDashboardConfig);
        }
            if (CollectionUtils.isEmpty(dashboardConfig.getWidgetConfigs())) {
                continue;
    }

            // Add only widgets whose id is not yet present in the merged dashboard
            for (ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig : dashboardConfig.getWidgetConfigs()) {
                // A linear scan over the widgets merged so far keeps the first occurrence of each
                // id. StringUtils.equals treats two null ids as equal, so at most one widget
                // without an id survives per dashboard.
                boolean exists = mergedDashboardConfig.getWidgetConfigs().stream().anyMatch(existingWidget ->
                    StringUtils.equals(widgetConfig.getId(), existingWidget.getId()));
                if (!exists) {
                    mergedDashboardConfig.getWidgetConfigs().add(widgetConfig);
                }
            }
        }
        return new ArrayList<>(mergedDashboardConfigMap.values());
    }

    /**
     * Strips global prompt content from the whole outline and has the label helper map headings to
     * dashboard configs across all data sources. It then narrows that map to the headings of this
     * section and flattens the lists. Unlike the global merge, a later config for an already-used
     * dashboard id is dropped whole, not merged. Configs with a null or empty id are also skipped.
     */
    private static List<ReportOutlineDashboardConfigBean> buildSectionDashboardConfigs(
        String sectionOutline,
        ReportOutlineConfigBean reportOutlineConfigBean
    ) {
        if (reportOutlineConfigBean == null || CollectionUtils.isEmptyMap(reportOutlineConfigBean.getDataSourceConfigs())) {
            return Collections.emptyList();
        }
        Map<String, ReportOutlineDataSourceConfigBean> dataSourceConfigs = reportOutlineConfigBean.getDataSourceConfigs();
        String reportOutline = reportOutlineConfigBean.getReportOutline();
        String plainReportOutline = ReportOutlineLabelConfigHelper.removeGlobalPromptContent(reportOutline);
        Map<String, List<ReportOutlineDashboardConfigBean>> mergedHeadingDashboardConfigs = ReportOutlineLabelConfigHelper.mergeHeadingDashboardConfigs(
            dataSourceConfigs,
            plainReportOutline
        );
        Map<String, List<ReportOutlineDashboardConfigBean>> sectionHeadingDashboardConfigs = ReportOutlineLabelConfigHelper.extractSectionHeadingDashboardConfigs(
            mergedHeadingDashboardConfigs,
            sectionOutline
        );
        Set<String> usedDashboardIds = new LinkedHashSet<>();
        List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs = new ArrayList<>();
        for (List<ReportOutlineDashboardConfigBean> dashboardConfigs : sectionHeadingDashboardConfigs.values()) {
            for (ReportOutlineDashboardConfigBean dashboardConfig : dashboardConfigs) {
                // Set.add returns false for an id already present, so the same call both records
                // the id and detects the duplicate.
                if (dashboardConfig == null
                    || StringUtils.isEmpty(dashboardConfig.getDashboardId())
                    || !usedDashboardIds.add(dashboardConfig.getDashboardId())) {
                    continue;
                }
                sectionDashboardConfigs.add(dashboardConfig);
            }
        }
        return sectionDashboardConfigs;
    }

    /**
     * For each section dashboard, indexes its cached chart schemas by id and translates every
     * configured widget id to an original id through the cached id map. It keeps each schema
     * found. Dashboards without cached schemas contribute nothing, and an empty config list or
     * empty schema cache returns an empty list.
     */
    private static List<ChartWidgetMetaInfo> buildSectionDashboardSchemas(
        List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs,
        Map<String, DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfoCache,
        Map<String, Map<String, String>> realWidgetIdToOriginalWidgetIdCache
    ) {
        List<ChartWidgetMetaInfo> chartWidgetMetaInfos = new ArrayList<>();
        if (CollectionUtils.isEmpty(sectionDashboardConfigs) || CollectionUtils.isEmptyMap(dashboardChartWidgetMetaInfoCache)) {
            return chartWidgetMetaInfos;
        }
        for (ReportOutlineDashboardConfigBean sectionDashboardConfig : sectionDashboardConfigs) {
            DashboardChartWidgetMetaInfo dashboardChartWidgetMetaInfo = dashboardChartWidgetMetaInfoCache.get(sectionDashboardConfig.getDashboardId());
            if (dashboardChartWidgetMetaInfo == null || CollectionUtils.isEmpty(dashboardChartWidgetMetaInfo.getChartWidgetMetaInfos())) {
                continue;
            }
            // Null schemas and schemas without an id are left out, and a repeated id keeps the
            // last schema.
            Map<String, ChartWidgetMetaInfo> chartWidgetSchemaMap = new LinkedHashMap<>();
            for (ChartWidgetMetaInfo chartWidgetInfo : dashboardChartWidgetMetaInfo.getChartWidgetMetaInfos()) {
                if (chartWidgetInfo != null && chartWidgetInfo.getId() != null) {
                    chartWidgetSchemaMap.put(chartWidgetInfo.getId(), chartWidgetInfo);
                }
            }
            // Collectors.toSet gives no ordering guarantee, so the schemas of one dashboard are
            // not added in widget-config order; blank ids are dropped here.
            Set<String> widgetIds = sectionDashboardConfig.getWidgetConfigs().stream()
                .map(ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean::getId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
            Map<String, String> dashboardWidgetIdMap =
                realWidgetIdToOriginalWidgetIdCache.getOrDefault(sectionDashboardConfig.getDashboardId(), Collections.<String, String>emptyMap());
            // Schemas are keyed by the original widget id, so translate each configured id first
            for (String widgetId : widgetIds) {
                // A configured id missing from the id map yields a null original id. The schema
                // map holds no null key, so that widget is simply skipped. For example, with r1
                // mapped to o1 and a schema o1 cached, r1 adds schema o1.
                String originalWidgetId = dashboardWidgetIdMap.get(widgetId);
                ChartWidgetMetaInfo chartWidgetMetaInfo = chartWidgetSchemaMap.get(originalWidgetId);
                if (chartWidgetMetaInfo != null) {
                    chartWidgetMetaInfos.add(chartWidgetMetaInfo);
                }
            }
        }
        return chartWidgetMetaInfos;
    }

    /**
     * For each dashboard that has an id and widgets, builds one map from filter-widget key to
     * filter info and gives every configured widget of that dashboard a context pointing to that
     * same map. Contexts are keyed by ReportDashboardDataHelper.getConfiguredWidgetId. A widget id
     * repeated across dashboards keeps the later dashboard's context.
     */
    private static Map<String, ReportWidgetFilterContextBean> buildSectionWidgetFilterContextMap(
        List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs,
        Map<String, Map<String, WidgetMetaInfo>> filterWidgetMetaInfoCache
    ) {
        Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(sectionDashboardConfigs)) {
            return widgetFilterContextMap;
        }
        for (ReportOutlineDashboardConfigBean dashboardConfigBean : sectionDashboardConfigs) {
            if (dashboardConfigBean == null
                || StringUtils.isEmpty(dashboardConfigBean.getDashboardId())
                || CollectionUtils.isEmpty(dashboardConfigBean.getWidgetConfigs())) {
                continue;
            }
            // A dashboard absent from the filter cache gets an empty filter map, but its widgets
            // still receive contexts.
            Map<String, WidgetMetaInfo> filterWidgetMetaInfos =
                filterWidgetMetaInfoCache.getOrDefault(dashboardConfigBean.getDashboardId(), Collections.<String, WidgetMetaInfo>emptyMap());
            Map<String, String> conditions = dashboardConfigBean.getConditions();
            Map<String, ReportFilterWidgetInfoBean> dashboardFilterWidgetInfoMap = new LinkedHashMap<>();
            // Filter rules are looked up by the filter widget's name
            for (Map.Entry<String, WidgetMetaInfo> filterWidgetMetaInfo : filterWidgetMetaInfos.entrySet()) {
                ReportFilterWidgetInfoBean reportFilterWidgetInfoBean = new ReportFilterWidgetInfoBean();
                reportFilterWidgetInfoBean.setFilterWidgetMetaInfo(filterWidgetMetaInfo.getValue());
                // The rule comes from the dashboard's conditions keyed by the filter widget's
                // name. For conditions {"Region": "East"}, a filter named Region gets "East", and
                // one named Year gets "".
                reportFilterWidgetInfoBean.setFilterRule(conditions == null ? "" : conditions.getOrDefault(filterWidgetMetaInfo.getValue().getName(), ""));
                dashboardFilterWidgetInfoMap.put(filterWidgetMetaInfo.getKey(), reportFilterWidgetInfoBean);
            }
            for (ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig : dashboardConfigBean.getWidgetConfigs()) {
                if (widgetConfig == null) {
                    continue;
        }
                String configuredWidgetId = ReportDashboardDataHelper.getConfiguredWidgetId(widgetConfig);
                // Null widget configs and widgets whose configured id is blank get no filter
                // context.
                if (Strings.isBlank(configuredWidgetId)) {
                    continue;
}
                // The shared map instance means a change to one widget's filter infos is seen by
                // every widget of the same dashboard.
                widgetFilterContextMap.put(
                    configuredWidgetId,
                    new ReportWidgetFilterContextBean(widgetConfig.getWidgetName(), dashboardFilterWidgetInfoMap)
                );
            }
        }
        return widgetFilterContextMap;
    }

    /**
     * Unions the cached per-dashboard id maps of the section's dashboards, in section order, into
     * one flat map. An empty config list or a null cache yields an empty map. Dashboards with a
     * blank id or no cached map are skipped.
     */
    private static Map<String, String> buildSectionRealWidgetIdToOriginalWidgetId(
        List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs,
        Map<String, Map<String, String>> realWidgetIdToOriginalWidgetIdCache
    ) {
        Map<String, String> realWidgetIdToOriginalWidgetId = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(sectionDashboardConfigs) || realWidgetIdToOriginalWidgetIdCache == null) {
        return realWidgetIdToOriginalWidgetId;
    }
        for (ReportOutlineDashboardConfigBean dashboardConfig : sectionDashboardConfigs) {
            if (dashboardConfig == null || Strings.isBlank(dashboardConfig.getDashboardId())) {
                continue;
    }
            Map<String, String> dashboardWidgetIdMap = realWidgetIdToOriginalWidgetIdCache.get(dashboardConfig.getDashboardId());
            if (CollectionUtils.isEmptyMap(dashboardWidgetIdMap)) {
                continue;
            }
            for (Map.Entry<String, String> entry : dashboardWidgetIdMap.entrySet()) {
                // putIfAbsent keeps the first dashboard's mapping when two dashboards share a real
                // widget id. A later dashboard cannot overwrite it.
                realWidgetIdToOriginalWidgetId.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
        return realWidgetIdToOriginalWidgetId;
    }

}
