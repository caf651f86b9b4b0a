/*
 * Fetches dashboard widget data for a conversation and returns it as chart data beans keyed by
 * widget name or id. The public methods all funnel into getDashboardDataInternal, which resolves
 * the report, builds a view-mode report pool and export parameters for the user, opens a template
 * image export generator, and then queries one widget or every widget. Each raw BIResult is turned
 * into a ChartDataBean through the shared BIResultParserResolver and ChatResultData. When only an
 * entry id or report display name is known, getReportId first maps it to a report id through the
 * platform authority record and the subject publish record.
 */
package com.solberix.plugin.ai.base.agent.tool.impl;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.structure.subject.SubjectPublishRecordInfo;
import com.solberix.common.api.structure.subject.SubjectSubItemInfo;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBean;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolBeanCreator;
import com.solberix.dashboard.impl.helper.pool.FineReportPoolFactory;
import com.solberix.dashboard.impl.service.export.creator.FineReportExportManager;
import com.solberix.dashboard.impl.service.export.graphics.builder.ScheduleExportBean;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateExportGeneratorFactory;
import com.solberix.dashboard.impl.service.export.graphics.builder.TemplateImageExportGenerator;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.fr.decision.authority.data.Authority;
import com.fr.decision.solberix.data.BiReportExpandRecord;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * 查询报表数据工具类
 */
public class FineDashboardQueryTool {

    /**
     * Looked up from the conversation context once, when the instance is created, and reused for
     * every parse in this instance.
     */
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    /**
     * 查询报表数据
     *
     * @param entryId        入口id
     * @param reportName     入口包名称(当入口id为空时使用)
     * @param widgetName     组件名称
     * @param detailTotalRows 明细表总行数(明细表是否分页,总行数只取一页分页内的行数,此处传入指定分页的展示总行数来查询指定行数的数据)
     * @param conditions     查询条件
     * @param userAuthority  用户权限
     * @return 查询结果
     */
    public Map<String, ChartDataBean> getDashboardData(@Nullable String entryId,
                                                       @Nullable String reportName,
                                                       @Nullable String widgetName,
                                                       @Nullable Integer detailTotalRows,
                                                       Map<String, Object> conditions,
                                                       UserAuthority userAuthority) {

        // Any failure, including a checked exception from getReportId or a null report id passed
        // down, leaves this method as a RuntimeException wrapping the cause.
        String reportId;
        try {
            // The entry id wins over the report name; if both are empty the report id is null and
            // is still passed on to the widget-name query.
            reportId = getReportId(entryId, reportName);
            return getDashboardDataByWidgetName(widgetName, conditions, userAuthority, reportId, detailTotalRows);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询报表数据(传入组件名时只查询该组件,否则查询全部组件)
     *
     * @param widgetName      组件名称
     * @param conditions      查询条件
     * @param userAuthority   用户权限
     * @param reportId        入口包ID
     * @param detailTotalRows 明细表总行数(明细表是否分页,总行数只取一页分页内的行数,此处传入指定分页的展示总行数来查询指定行数的数据)
     * @return 组件数据
     */
    public Map<String, ChartDataBean> getDashboardData(@Nullable String widgetName,
                                                       Map<String, Object> conditions,
                                                       UserAuthority userAuthority,
                                                       String reportId,
                                                       @Nullable Integer detailTotalRows) {

        // Same as the name-based path but with a report id the caller already knows, so no
        // authority lookup is made.
        return getDashboardDataByWidgetName(widgetName, conditions, userAuthority, reportId, detailTotalRows);
    }

    /**
     * 查询报表数据(传入组件id时只查询该组件,否则查询全部组件)
     *
     * @param widgetId         组件id
     * @param conditions       查询条件
     * @param userAuthority    用户权限
     * @param reportId         入口包id
     * @param detailTotalRows  明细表每页行数
     * @return 组件数据
     */
    public Map<String, ChartDataBean> getDashboardDataByWidgetId(@Nullable String widgetId,
                                                       Map<String, Object> conditions,
                                                       UserAuthority userAuthority,
                                                       String reportId,
                                                       @Nullable Integer detailTotalRows) {

        // Passing a null name makes the internal method select by widget id, and the result map is
        // keyed by that id.
        return getDashboardDataInternal(null, widgetId, conditions, userAuthority, reportId, detailTotalRows);
    }

    private Map<String, ChartDataBean> getDashboardDataByWidgetName(@Nullable String widgetName,
                                                                    Map<String, Object> conditions,
                                                                    UserAuthority userAuthority,
                                                                    String reportId,
                                                                    @Nullable Integer detailTotalRows) {
        // A null widget id means the name filter, or the all-widgets branch when the name is empty
        // too, is the one that applies.
        return getDashboardDataInternal(widgetName, null, conditions, userAuthority, reportId, detailTotalRows);
    }

    private Map<String, ChartDataBean> getDashboardDataInternal(@Nullable String widgetName,
                                                                @Nullable String widgetId,
                                                                Map<String, Object> conditions,
                                                                UserAuthority userAuthority,
                                                                String reportId,
                                                                @Nullable Integer detailTotalRows) {
        try {
            // Query conditions become the request-style parameter table that is handed to the
            // export parameters below as the refer values.
            Hashtable<String, String[]> conditionParams = DashboardBIInfoHelper.getConditionParams(conditions);
            // A missing report bean yields null, whereas a missing report BO or subject below
            // yields an empty map, so callers may see either.
            Optional<ReportBean> optionalReportBean = ReportBeanUtils.getReportBean(reportId);
            if (!optionalReportBean.isPresent()) {
                FineLoggerFactory.getLogger().error("[DashboardBIInfoHelper] report absent, report id: {}", reportId);
                return null;
            }
            ReportBean reportBean = optionalReportBean.get();
            // The pool is built for the VIEW entry type with the caller's authority, so the widget
            // data reflect what this user may view.
            FineReportPoolBean fineReportPoolBean = FineReportPoolBeanCreator.create(reportBean, userAuthority, FineReportEntryType.VIEW);
            FineReportPool reportPool = FineReportPoolFactory.templateFullPool(fineReportPoolBean);
            ExportParameter parameter = new ExportParameter();
            parameter.setUserAuthority(userAuthority);
            // Locale comes from the user's info; the converted conditions are applied as refer
            // parameters of the export.
            parameter.setParameters(new Parameters.Builder()
                    .setLocale(userAuthority.getInfo().userLocale())
                    .setRefer(conditionParams)
                    .build());
            // A second lookup through the configuration bundle, used only to find the subject that
            // owns the report.
            Optional<ReportBO> reportBOOptional =
                    CommonConfBOManager.getBundle().reports().reportFromId(reportId);
            if (!reportBOOptional.isPresent()) {
                return Collections.emptyMap();
            }
            ReportBO reportBO = reportBOOptional.get();
            Optional<SubjectBO> belongSubject = reportBO.getBelongSubject();
            if (!belongSubject.isPresent()) {
                return Collections.emptyMap();
            }
            // The owning subject's id is required by the export manager to build the schedule
            // export bean.
            final String subjectId = belongSubject.get().getId();
            ScheduleExportBean scheduleExportBean;
            scheduleExportBean = new FineReportExportManager().getScheduleExportBean(userAuthority, parameter, subjectId, reportBean, reportPool);
            // The generator is closed when this block ends; the Optional map calls below run
            // before the return, so widget results are built while it is still open.
            try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
                Map<String, WidgetBean> widgets = generator.getWidgets();
                // A widget id takes precedence over a widget name when both are non-empty;
                // matching is on the map key, not the widget's own name.
                if (StringUtils.isNotEmpty(widgetId)) {
                    Optional<Map.Entry<String, WidgetBean>> widgetEntryOptional = widgets.entrySet()
                            .stream()
                            .filter(entry -> StringUtils.equals(entry.getKey(), widgetId))
                            .findFirst();
                    // An unmatched id gives an empty map rather than null.
                    return widgetEntryOptional
                            .map(widgetBeanEntry ->
                                    buildSingleWidgetResult(widgetBeanEntry.getValue(), widgetId, detailTotalRows, userAuthority, generator, reportPool))
                            .orElse(Collections.emptyMap());
                } else if (StringUtils.isNotEmpty(widgetName)) {
                    // Name matching is exact and case-sensitive; if several widgets share the
                    // name, only the first one the stream meets is queried.
                    Optional<WidgetBean> widgetBeanOptional = widgets.values()
                            .stream()
                            .filter(widgetBean -> StringUtils.equals(widgetBean.getName(), widgetName))
                            .findFirst();
                    return widgetBeanOptional.map(widgetBean ->
                            buildSingleWidgetResult(widgetBean, widgetName, detailTotalRows, userAuthority, generator, reportPool))
                            .orElse(Collections.emptyMap());
                } else {
                    // Without an id or name, results for every widget come from one call, keyed by
                    // widget id, and each one is converted in turn.
                    Map<String, BIResult> biResultMap = DashboardBIInfoHelper.getBiResultMap(userAuthority, generator, reportPool);
                    Map<String, ChartDataBean> chartDataBeanList = new HashMap<>();
                    for (Map.Entry<String, BIResult> entry : biResultMap.entrySet()) {
                        String entryWidgetId = entry.getKey();
                        BIResult biResult = entry.getValue();
                        WidgetBean widgetBean = widgets.get(entryWidgetId);
                        // The widget bean is fetched by the same id so that the parser knows which
                        // widget type the result belongs to.
                        ChatResultData chatResultData = biResultParserResolver.parse(biResult, widgetBean);
                        ChartDataBean chartDataBean = null;
                        // A failed conversion is logged and stored as a null value, so one bad
                        // widget does not drop the other widgets' data.
                        try {
                            chartDataBean = chatResultData.toChartDataBean();
                        } catch (Exception e) {
                            FineLoggerFactory.getLogger().error("[FineDashboardQueryTool]chatResultData.toChartDataBean error", e);
                        }
                        // Keys here are widget names, not ids; two widgets with the same name
                        // leave only the last one converted in the map.
                        chartDataBeanList.put(widgetBean.getName(), chartDataBean);
                    }
                    return chartDataBeanList;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, ChartDataBean> buildSingleWidgetResult(WidgetBean widgetBean,
                                                               String resultKey,
                                                               @Nullable Integer detailTotalRows,
                                                               UserAuthority userAuthority,
                                                               TemplateImageExportGenerator generator,
                                                               FineReportPool reportPool) {
        // The row override applies only to detail widgets and only when a count is given; every
        // other widget type ignores detailTotalRows.
        if (detailTotalRows != null && widgetBean instanceof DetailWidgetBean) {
            DetailWidgetBean detailWidgetBean = (DetailWidgetBean) widgetBean;
            // The widget bean held by the generator is changed in place before the preview query,
            // so that query runs with the page set to -1 and the requested total row count, for
            // example 50 rows.
            detailWidgetBean.setPage(-1);
            detailWidgetBean.getSettings().getTableStyle().setTotalRows(detailTotalRows);
        }
        // Only this widget is previewed, unlike the all-widgets call, so a single-widget request
        // does not compute the rest of the report.
        BIResult previewResult = DashboardBIInfoHelper.getPreviewResult(userAuthority, generator, reportPool, widgetBean);
        ChatResultData chatResultData = biResultParserResolver.parse(previewResult, widgetBean);
        // Unlike the all-widgets branch, a conversion error here is not caught; it reaches the
        // outer catch and is rethrown as a RuntimeException.
        ChartDataBean chartDataBean = chatResultData.toChartDataBean();
        Map<String, ChartDataBean> result = new HashMap<>();
        // The key is whatever the caller matched on, either the widget id or the widget name.
        result.put(resultKey, chartDataBean);
        return result;
    }

    /**
     * Null is returned only when both the entry id and the report name are empty; every other
     * failure surfaces as an exception.
     */
    @Nullable
    private static String getReportId(String entryId, String reportName) throws Exception {
        FineLoggerFactory.getLogger().info("[FineDashboardQueryTool] getReportId entryId: {}, reportName: {}", entryId, reportName);
        if (StringUtils.isEmpty(entryId) && StringUtils.isEmpty(reportName)) {
            return null;
        }
        Authority authority;
        //如果入口ID不为空,则优先通过入口ID获取包信息,否则通过包名获取
        if (StringUtils.isNotEmpty(entryId)) {
            // Lookup by the authority entry id in the platform's authority controller.
            authority = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                    .getAuthorityContextProvider()
                    .getAuthorityController()
                    .getById(entryId);
        } else {
            // Without an id, the authority whose displayName equals the report name exactly is
            // taken; findOne returns a single match.
            QueryCondition queryCondition = new QueryConditionImpl();
            queryCondition.addRestriction(new EqRestriction("displayName", reportName));
            authority = PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                    .getAuthorityContextProvider()
                    .getAuthorityController()
                    .findOne(queryCondition);
        }
        // The authority's BI report expand record supplies the template id, which is then used as
        // the key into the subject publish records.
        String publishTaskId = authority.getExpandDataRecord(BiReportExpandRecord.class).getTemplateId();
        Map<String, SubjectPublishRecordInfo> publishRecordInfoMap = CommonConfBOManager.getBundle().subjectPublish().fromId(Collections.singletonList(publishTaskId));
        // Items from all returned publish records are flattened and the first one the stream meets
        // is used; no items at all throws a RuntimeException.
        SubjectSubItemInfo subjectSubItemInfo = publishRecordInfoMap.values()
                .stream()
                .flatMap(info -> info.getItems().stream())
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No subject sub item info found."));
        // The sub item's id is what the rest of this class treats as the report id.
        return subjectSubItemInfo.getItemId();
    }
}
