/*
 * Turns report-outline dashboard configs into per-dashboard results that hold chart widget meta
 * infos, controller widget meta infos keyed by widget ID, and the map from real widget IDs to
 * report widget IDs. For each dashboard it first loads a context: the report, its subject, the
 * full VIEW-mode report config, that ID map, and widget data computed under a non-default-admin
 * authority. The context's single transformer is applied both to the report's real widgets that
 * the outline selects and to every inner report widget. Chart infos from both sources are then
 * merged with duplicate IDs removed. A failure in one dashboard is logged and skipped, so the
 * others still produce results.
 */
package com.solberix.plugin.chat.dashboard.report;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.WidgetConfigConvert;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.impl.service.report.access.DashboardOpenParamUtils;
import com.solberix.dashboard.utils.TableBeanUtils;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.chat.dashboard.transformer.widget.ReportWidgetMetaInfoTransformer;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 将概述配置层 VO 转换为渲染层的 ChartWidgetMetaInfo 和 FilterWidgetMetaInfo
 *
 */
public class ReportOutlineTranscriptConverter {

    /**
     * 批量转换仪表盘数据转录基础结果
     * <p>
     * 这里的返回结果已经把“需要展示图卡的样本”和“所有可用的筛选图卡”准备好。
     * </p>
     *
     * @param dashboardConfigs 仪表盘概述配置列表
     * @return 转录基础结果列表
     */
    public static List<DashboardPreparationResult> convertDashboardWidgetsAndMetaInfos(
            List<ReportOutlineDashboardConfigBean> dashboardConfigs) {
        // Holds only dashboards that were prepared successfully, in input order; an empty input
        // list gives an empty result.
        List<DashboardPreparationResult> result = new ArrayList<>();

        for (ReportOutlineDashboardConfigBean dashboardConfig : dashboardConfigs) {
            // The try sits inside the loop so an exception in one dashboard is logged with its ID
            // and the loop moves on to the next config.
            try {
                DashboardPreparationResult dashboardPreparationResult = convertSingleDashboardWidgetsAndMetaInfos(dashboardConfig);
                // A null result means the context could not be loaded; that dashboard is dropped
                // without an entry.
                if (dashboardPreparationResult != null) {
                    result.add(dashboardPreparationResult);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ReportOutlineTranscriptConverter] prepare dashboard context failed, dashboardId={}", dashboardConfig.getDashboardId(), e);
            }
        }

        return result;
    }

    /**
     * Collects meta infos in two passes, the selected real widgets first and then all inner report
     * widgets, before deduplicating charts. Controllers are collected separately with a
     * transformer that has an empty ID map.
     */
    private static DashboardPreparationResult convertSingleDashboardWidgetsAndMetaInfos(ReportOutlineDashboardConfigBean dashboardConfig) {
        String reportId = dashboardConfig.getDashboardId();
        // 1. 根据报表 ID 查询报表配置（包含所属主题）
        DashboardPreparationContext dashboardPreparationContext = loadDashboardPreparationContext(reportId);

        // 如果无法加载仪表盘准备上下文，跳过此仪表盘
        if (dashboardPreparationContext == null) {
            // Returning null tells the batch method to skip this dashboard rather than emit a
            // partial result.
            return null;
        }

        // The widget IDs chosen in the outline config; blank IDs are dropped and duplicates
        // collapse in the set.
        Set<String> configuredWidgetIds = dashboardConfig.getWidgetConfigs().stream()
                .map(ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean::getId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        List<WidgetMetaInfo> widgetMetaInfoList = new ArrayList<>();
        // Only widgets referenced by the stored report are looked up; IDs selected in the outline
        // but absent here produce nothing.
        Set<String> realWidgetIds = dashboardPreparationContext.getReportBO().getWidgets();
        // The lookup returns an Optional per requested ID, so IDs with no stored widget come back
        // empty rather than missing.
        for (Map.Entry<String, Optional<WidgetBO>> entry : CommonConfBOManager.getBundle().widgets().widgetFromId(realWidgetIds).entrySet()) {
            // Empty entries are skipped instead of calling get(), which would throw.
            if (!entry.getValue().isPresent()) {
                continue;
            }
            // 使用 WidgetConfigConvert 转换 WidgetConfig 为 WidgetConfigBundleVO
            WidgetConfigBundleVO widgetConfigBundleVO = WidgetConfigConvert.toVO(entry.getValue().get().getConfig());
            WidgetBean widgetBean = widgetConfigBundleVO.getConfig();
            // Selection is checked against the converted bean's wid, not the lookup key, and
            // widgets the outline did not select are skipped.
            if (!configuredWidgetIds.contains(widgetBean.getWid())) {
                continue;
            }
            // The context transformer carries the computed report widget data and the
            // real-to-report ID map, so real widgets can be matched to the report widget that
            // references them.
            WidgetMetaInfo widgetMetaInfo = widgetBean.accept(dashboardPreparationContext.getMetaTransformer());
            widgetMetaInfoList.add(widgetMetaInfo);
        }

        // 2. 构建筛选图卡元数据信息映射
        Map<String, WidgetMetaInfo> filterWidgetMetaInfoMap = buildFilterWidgetMetaInfoMap(
                dashboardPreparationContext.getReportBean(),
                new ReportWidgetMetaInfoTransformer(dashboardPreparationContext.getReportWidgetIdToData(), Collections.emptyMap())
        );

        // 3. 根据报表配置构建报表内图卡的元数据信息并追加
        widgetMetaInfoList.addAll(buildReportWidgetMetaInfos(
                dashboardPreparationContext.getReportBean(),
                dashboardPreparationContext.getMetaTransformer()
        ));

        // 4. 构建最终结果
        DashboardChartWidgetMetaInfo dashboardChartWidgetMetaInfo = new DashboardChartWidgetMetaInfo();
        dashboardChartWidgetMetaInfo.setDashboardId(dashboardConfig.getDashboardId());
        dashboardChartWidgetMetaInfo.setDashboardName(dashboardConfig.getDashboardName());
        // Real widget infos come before inner widget infos in this list, so when both yield the
        // same ID the real widget's info is the one kept.
        dashboardChartWidgetMetaInfo.setChartWidgetMetaInfos(buildChartWidgetMetaInfos(widgetMetaInfoList));

        // The ID map is handed to callers as the same instance used inside the transformer.
        return new DashboardPreparationResult(
                dashboardChartWidgetMetaInfo,
                filterWidgetMetaInfoMap,
                dashboardPreparationContext.getRealWidgetIdToReportWidgetId()
        );
    }

    /**
     * 加载仪表盘数据转录上下文
     * <p>
     * 封装了报表配置、组件数据准备等复杂逻辑
     * </p>
     *
     * @param reportId 报表ID
     * @return 仪表盘数据转录上下文，如果无法加载则返回null
     */
    private static DashboardPreparationContext loadDashboardPreparationContext(String reportId) {
        // Any exception during lookup, config loading or data calculation is logged and turned
        // into null, so the caller only sees a missing context.
        try {
            // 1. 查询报表配置
            Optional<ReportBO> optionalReportBO = CommonConfBOManager.getBundle().reports().reportFromId(reportId);
            // A report ID with no stored report cannot be prepared; it is logged and null is
            // returned.
            if (!optionalReportBO.isPresent()) {
                FineLoggerFactory.getLogger().error("[ReportOutlineTranscriptConverter] report not found, id={}", reportId);
                return null;
            }
            ReportBO reportBO = optionalReportBO.get();
            // 2. 获取所属主题
            Optional<SubjectBO> optionalSubjectBO = reportBO.getBelongSubject();
            // The subject ID is needed for the data calculation below, so a report without a
            // subject is skipped.
            if (!optionalSubjectBO.isPresent()) {
                FineLoggerFactory.getLogger().error("[ReportOutlineTranscriptConverter] subject not found, reportId={}", reportId);
                return null;
            }
            SubjectBO subjectBO = optionalSubjectBO.get();

            // 3. 获取完整的报表配置
            ReportConfigBundleVO reportConfigBundleVO = DashboardOpenParamUtils.getFullReportConfig(reportId, FineReportEntryType.VIEW);
            // This full VIEW-mode config supplies the inner report widgets used for the ID map,
            // controllers and inner chart infos.
            ReportBean reportBean = reportConfigBundleVO.getConfig();

            // 4. 构建真实图卡ID(参考关系)到报表图卡ID的映射
            Map<String, String> realWidgetIdToReportWidgetId = ReportDashboardDataHelper.buildRealWidgetIdToReportWidgetId(reportBean);

            // 5. 准备组件数据
            Map<String, BIResult> reportWidgetIdToData = DashboardBIInfoHelper.calculateReportWidgetData(
                    reportBO.getId(),
                    subjectBO.getId(),
                    Collections.<String, Object>emptyMap(),
                    UserAuthorityUtil.constructNotDefaultAdminAuthority(),
                    true
            );

            // 6. 构造 ReportWidgetMetaInfoTransformer
            ReportWidgetMetaInfoTransformer metaTransformer = new ReportWidgetMetaInfoTransformer(
                    reportWidgetIdToData,
                    realWidgetIdToReportWidgetId
            );

            // The ID map and data map are stored as the same instances passed to the transformer,
            // so the context and transformer stay consistent.
            return new DashboardPreparationContext(
                    reportBO,
                    reportBean,
                    realWidgetIdToReportWidgetId,
                    reportWidgetIdToData,
                    metaTransformer
            );

        } catch (Exception e) {
            // The exception is included in the log entry so the cause is kept even though the
            // caller only receives null.
            FineLoggerFactory.getLogger().error("[ReportOutlineTranscriptConverter] load dashboard preparation context failed, reportId={}", reportId, e);
            return null;
        }
    }

    /**
     * 构建所有图卡元数据信息
     *
     * @param reportBean          报表配置
     * @param metaTransformer     元数据转换器
     * @return 图卡元数据列表
     */
    private static List<WidgetMetaInfo> buildReportWidgetMetaInfos(
            ReportBean reportBean,
            ReportWidgetMetaInfoTransformer metaTransformer
    ) {
        // A fresh list is returned on every path, so callers can add to it.
        List<WidgetMetaInfo> widgetMetaInfos = new ArrayList<>();

        // A missing report config or widget map yields an empty list instead of failing.
        if (reportBean == null || reportBean.getReportWidgets() == null) {
            return widgetMetaInfos;
        }

        // 遍历所有报表图卡配置
        for (ReportWidgetBean reportWidgetBean : reportBean.getReportWidgets().values()) {
            // Only inner widgets carry their own WidgetBean; other report widget kinds are
            // skipped.
            if (!(reportWidgetBean instanceof ReportInnerWidgetBean)) {
                continue;
            }

            // 获取 WidgetBean
            WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();

            // 使用元数据转换器构建 WidgetMetaInfo
            WidgetMetaInfo widgetMetaInfo = widgetBean.accept(metaTransformer);
            // Every inner widget is added whatever its type, and unlike the real widgets it is not
            // checked against the outline selection; non-chart infos are removed later in
            // buildChartWidgetMetaInfos.
            widgetMetaInfos.add(widgetMetaInfo);
        }

        return widgetMetaInfos;
    }

    /**
     * 构建图卡元数据列表
     * <p>
     * 只保留 ChartWidgetMetaInfo 类型且ID非空的图卡，
     * 如果多个图卡元数据对应同一个图卡ID，只保留第一个
     * </p>
     *
     * @param widgetMetaInfos 所有图卡元数据列表
     * @return 过滤后的图卡元数据列表
     */
    private static List<ChartWidgetMetaInfo> buildChartWidgetMetaInfos(
            List<WidgetMetaInfo> widgetMetaInfos
    ) {
        // 存储真实 WidgetId -> ChartWidgetMetaInfo 的映射（用于去重）
        Map<String, ChartWidgetMetaInfo> chartWidgetMetaInfoMap = new LinkedHashMap<>();

        // 遍历所有图卡元数据
        for (WidgetMetaInfo widgetMetaInfo : widgetMetaInfos) {
            // 只处理 ChartWidgetMetaInfo 类型
            if (!(widgetMetaInfo instanceof ChartWidgetMetaInfo)) {
                // Controller and other non-chart infos are dropped here; controllers are handled
                // in buildFilterWidgetMetaInfoMap.
                continue;
            }

            // 使用 widgetId 作为唯一标识
            String widgetId = widgetMetaInfo.getId();
            if (StringUtils.isBlank(widgetId)) {
                // Infos without an ID cannot be deduplicated and are left out.
                continue;
            }

            // 同一 widgetId 只存入第一个出现的
            chartWidgetMetaInfoMap.putIfAbsent(widgetId, (ChartWidgetMetaInfo) widgetMetaInfo);
        }

        // The LinkedHashMap keeps first-seen order; for example, infos A(w1), B(w2), C(w1) give
        // [A, B], and C is dropped because w1 is already present.
        return new ArrayList<>(chartWidgetMetaInfoMap.values());
    }

    /**
     * 构建筛选图卡元数据信息映射
     *
     * @param reportBean         报表配置
     * @param metaTransformer    元数据转换器
     * @return 筛选图卡元数据信息映射（key: 图卡ID, value: WidgetMetaInfo）
     */
    private static Map<String, WidgetMetaInfo> buildFilterWidgetMetaInfoMap(
            ReportBean reportBean,
            ReportWidgetMetaInfoTransformer metaTransformer
    ) {
        // A LinkedHashMap keeps controllers in the report widget map's iteration order.
        Map<String, WidgetMetaInfo> filterWidgetMetaInfoMap = new LinkedHashMap<>();

        if (reportBean == null || reportBean.getReportWidgets() == null) {
            // With no report config or widgets, the result is an empty map, never null.
            return filterWidgetMetaInfoMap;
        }

        // 遍历所有报表图卡配置
        for (ReportWidgetBean reportWidgetBean : reportBean.getReportWidgets().values()) {
            // Only inner widgets are inspected, matching buildReportWidgetMetaInfos.
            if (!(reportWidgetBean instanceof ReportInnerWidgetBean)) {
                continue;
            }

            // 获取 WidgetBean 并使用构造好的 ReportWidgetMetaInfoTransformer 进行转换
            WidgetBean widgetBean = ((ReportInnerWidgetBean) reportWidgetBean).getWidgetBean();

            // 检查是否为控制器组件
            if (!TableBeanUtils.isController(widgetBean.getType())) {
                // The widget type decides whether it is a controller; all other types are left to
                // the chart path.
                continue;
            }

            // The transformer passed in here has an empty ID map, unlike the context transformer
            // used for chart infos.
            WidgetMetaInfo widgetMetaInfo = widgetBean.accept(metaTransformer);

            // 筛选图卡以图卡ID为键
            filterWidgetMetaInfoMap.put(widgetMetaInfo.getId(), widgetMetaInfo);
        }

        // Unlike the chart list, put lets a later controller with the same ID replace the earlier
        // value, while the key keeps its first position.
        return filterWidgetMetaInfoMap;
    }

    /**
     * 仪表盘元数据准备上下文
     */
    private static class DashboardPreparationContext {
        /**
         * 报表配置
         */
        private final ReportBO reportBO;
        /**
         * 报表配置
         */
        private final ReportBean reportBean;
        /**
         * 图卡ID映射
         * <br/> key: 真实配置图卡ID
         * <br/> value: 报表图卡ID
         */
        private final Map<String, String> realWidgetIdToReportWidgetId;
        /**
         * 组件数据
         * <br/> key: reportWidgetId
         * <br/> value: BIResult
         */
        private final Map<String, BIResult> reportWidgetIdToData;
        /**
         * 元数据转换器
         */
        private final ReportWidgetMetaInfoTransformer metaTransformer;

        /**
         * 完整构造函数
         *
         * @param reportBO                  报表配置
         * @param reportBean                报表配置
         * @param realWidgetIdToReportWidgetId 图卡ID转换映射
         * @param reportWidgetIdToData        组件数据
         * @param metaTransformer           元数据转换器
         */
        private DashboardPreparationContext(
                ReportBO reportBO,
                ReportBean reportBean,
                Map<String, String> realWidgetIdToReportWidgetId,
                Map<String, BIResult> reportWidgetIdToData,
                ReportWidgetMetaInfoTransformer metaTransformer
        ) {
            // Fields keep references to the arguments, so the maps here are the same instances
            // used by the transformer and returned in the result.
            this.reportBO = reportBO;
            this.reportBean = reportBean;
            this.realWidgetIdToReportWidgetId = realWidgetIdToReportWidgetId;
            this.reportWidgetIdToData = reportWidgetIdToData;
            this.metaTransformer = metaTransformer;
        }

        /**
         * 获取报表配置
         *
         * @return 报表配置
         */
        private ReportBO getReportBO() {
            return reportBO;
        }

        /**
         * 获取报表配置
         *
         * @return 报表配置
         */
        private ReportBean getReportBean() {
            return reportBean;
        }

        /**
         * 获取图卡ID映射
         *
         * @return 图卡ID映射（key: 真实配置图卡ID, value: 报表图卡ID）
         */
        private Map<String, String> getRealWidgetIdToReportWidgetId() {
            // This map is passed straight into DashboardPreparationResult, so the result and the
            // context's transformer share it.
            return realWidgetIdToReportWidgetId;
        }

        /**
         * 获取组件数据
         *
         * @return 组件数据（key: reportWidgetId, value: BIResult）
         */
        private Map<String, BIResult> getReportWidgetIdToData() {
            // Used to build the filter transformer, which reads the same computed data as the
            // context transformer.
            return reportWidgetIdToData;
        }

        /**
         * 获取元数据转换器
         *
         * @return 元数据转换器
         */
        private ReportWidgetMetaInfoTransformer getMetaTransformer() {
            // Shared by the real-widget pass and the inner-widget pass of one dashboard.
            return metaTransformer;
        }
    }
}
