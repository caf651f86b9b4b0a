/*
 * Fetches the result data of one widget on a report dashboard for a given user and filter
 * conditions, and can reshape it for AI use. Both entry points call getChartDataBeansInternal up
 * to three times, stop at the first attempt that does not throw, and fall back to empty results.
 * The internal path resolves the report bean, its data pool and owning subject, builds an export
 * generator, adjusts detail widgets, runs the preview query and parses it into chart data beans.
 * The AI path then turns column-oriented field data into capped row lists and attaches per-chart
 * metadata such as row counts and truncation.
 */
package com.solberix.plugin.dora.agent.service.skill.report.tool;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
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
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 报表/仪表板数据获取助手类
 */
public final class ReportDashboardDataFetchHelper {

    // 最大指定行数
    private static final Integer DETAIL_TABLE_MAX_ROWS = 100000;
    /**
     * Upper bound on rows kept per chart in the AI result; larger data sets are cut and flagged as
     * truncated in their metadata.
     */
    private static final int AI_CHART_DATA_MAX_ROWS = 100000;
    /**
     * Only the first this many rows of each chart go into the info log, keeping log lines short.
     */
    private static final int LOG_SAMPLE_ROWS = 20;
    /**
     * Counts attempts, not extra retries: three calls in total before giving up.
     */
    private static final int  MAX_FETCH_DATA_RETRY = 3;
    /**
     * Resolved once when the class is initialised, so the conversation context must supply this
     * bean before first use.
     */
    private static final BIResultParserResolver BI_RESULT_PARSER_RESOLVER = ConversationContext.getBean(BIResultParserResolver.class);

    /**
     * Holds two parallel lists: metadata entry i describes row data entry i and carries i as
     * chartDataIndex.
     */
    static final class DashboardDataFetchResult {
        private final List<ChartRowDataBean> chartDataList;
        private final List<Map<String, Object>> chartDataMetaList;

        DashboardDataFetchResult(List<ChartRowDataBean> chartDataList, List<Map<String, Object>> chartDataMetaList) {
            this.chartDataList = chartDataList;
            this.chartDataMetaList = chartDataMetaList;
        }

        List<ChartRowDataBean> getChartDataList() {
            return chartDataList;
        }

        List<Map<String, Object>> getChartDataMetaList() {
            return chartDataMetaList;
        }
    }

    /**
     * Pairs one converted chart with its metadata map so a single conversion call can return both.
     */
    private static final class RowDataWithMeta {
        private final ChartRowDataBean chartRowDataBean;
        private final Map<String, Object> meta;

        private RowDataWithMeta(ChartRowDataBean chartRowDataBean, Map<String, Object> meta) {
            this.chartRowDataBean = chartRowDataBean;
            this.meta = meta;
        }

        private ChartRowDataBean getChartRowDataBean() {
            return chartRowDataBean;
        }

        private Map<String, Object> getMeta() {
            return meta;
        }
    }

    private ReportDashboardDataFetchHelper() {
    }

    /**
     * 获取图表数据列表（result）
     *
     * @param reportId       报表id
     * @param widgetId       小组件 id
     * @param conditions     筛选条件
     * @param userAuthority  用户上下文
     * @return 图表数据列表
     */
    public static List<ChartDataBean> getChartDataBeans(String reportId, String widgetId, Map<String, Object> conditions, UserAuthority userAuthority) {
        // Only an exception starts another attempt; an empty list from a missing report, subject
        // or widget is returned at once as a normal result.
        for (int i = 0; i < MAX_FETCH_DATA_RETRY; i++) {
            long startTime = System.currentTimeMillis();
            try {
                List<ChartDataBean> chartDataBeans = getChartDataBeansInternal(reportId, widgetId, conditions, userAuthority);
                long costTime = System.currentTimeMillis() - startTime;
                // The logged dataMeta comes from buildColumnDataMetaList, which reports raw row
                // counts with no cap; retry shows the one-based attempt number.
                FineLoggerFactory.getLogger().info("[ReportDashboardDataFetchHelper] getDashboardData cost={}ms, retry={}, widgetId={}, reportId={}, dataMeta={}", costTime, i + 1, widgetId, reportId, buildColumnDataMetaList(chartDataBeans));
                return chartDataBeans;
            } catch (Exception e) {
                // Each failed attempt is logged, so three failures write three error entries.
                FineLoggerFactory.getLogger().error("Report dashboard data fetch failed, widgetId={}, reportId={}", widgetId, reportId, e);
            }
        }
        // Reached only after every attempt threw; callers cannot tell this from a widget that has
        // no data.
        return Collections.emptyList();
    }


    /**
     * 获取仪表盘数据（ChartRowDataBean + AI 元数据）
     */
    static DashboardDataFetchResult getChartRowDataBeansForAi(String reportId, String widgetId,
                                                              Map<String, Object> conditions,
                                                              UserAuthority userAuthority) {
        // Same retry rule as getChartDataBeans; each attempt reruns the whole fetch, not just the
        // conversion.
        for (int i = 0; i < MAX_FETCH_DATA_RETRY; i++) {
            long startTime = System.currentTimeMillis();
            try {
                List<ChartDataBean> chartDataBeans = getChartDataBeansInternal(reportId, widgetId, conditions, userAuthority);
                // Conversion sits inside the try, so an exception while converting also counts as
                // a failed attempt.
                DashboardDataFetchResult dashboardDataFetchResult = toLimitedRowDataFetchResult(chartDataBeans);
                long costTime = System.currentTimeMillis() - startTime;
                FineLoggerFactory.getLogger().info("[ReportDashboardDataFetchHelper] getDashboardDataForAi cost={}ms, retry={}, widgetId={}, reportId={}, dataMeta={}, sampleRows={}", costTime, i + 1, widgetId, reportId, dashboardDataFetchResult.getChartDataMetaList(), buildSampleRows(dashboardDataFetchResult.getChartDataList()));
                return dashboardDataFetchResult;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Report dashboard data fetch for ai failed, widgetId={}, reportId={}", widgetId, reportId, e);
            }
        }
        // Both lists are empty after all attempts failed, the same shape returned for an empty
        // fetch.
        return new DashboardDataFetchResult(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * 获取ChartDataBean列表
     */
    private static List<ChartDataBean> getChartDataBeansInternal(String reportId, String widgetId,
                                                                 Map<String, Object> conditions,
                                                                 UserAuthority userAuthority) {
        try {
            // Conditions become the string-array table passed below as the refer parameters of the
            // export request.
            Hashtable<String, String[]> conditionParams = DashboardBIInfoHelper.getConditionParams(conditions);
            Optional<ReportBean> optionalReportBean = ReportBeanUtils.getReportBean(reportId);
            // A missing report bean ends the fetch with an empty list rather than an exception, so
            // the caller does not retry.
            if (!optionalReportBean.isPresent()) {
                FineLoggerFactory.getLogger().error("Report dashboard data fetch skipped because report is absent, reportId={}", reportId);
                return Collections.emptyList();
            }
            ReportBean reportBean = optionalReportBean.get();
            // The pool is built with the VIEW entry type and the caller's authority; the pool and
            // the export parameters both carry that authority into the generator.
            FineReportPoolBean fineReportPoolBean = FineReportPoolBeanCreator.create(reportBean, userAuthority, FineReportEntryType.VIEW);
            FineReportPool reportPool = FineReportPoolFactory.templateFullPool(fineReportPoolBean);
            ExportParameter parameter = new ExportParameter();
            parameter.setUserAuthority(userAuthority);
            // The locale comes from the authority's info; a null authority throws here and is
            // rethrown below, which triggers a retry.
            parameter.setParameters(new Parameters.Builder().setLocale(userAuthority.getInfo().userLocale()).setRefer(conditionParams).build());
            Optional<ReportBO> reportBOOptional = CommonConfBOManager.getBundle().reports().reportFromId(reportId);
            if (!reportBOOptional.isPresent()) {
                return Collections.emptyList();
            }
            Optional<SubjectBO> belongSubject = reportBOOptional.get().getBelongSubject();
            // The report must belong to a subject, since the subject id is needed to build the
            // schedule export bean.
            if (!belongSubject.isPresent()) {
                return Collections.emptyList();
            }
            String subjectId = belongSubject.get().getId();
            ScheduleExportBean scheduleExportBean = new FineReportExportManager()
                    .getScheduleExportBean(userAuthority, parameter, subjectId, reportBean, reportPool);
            // Try-with-resources closes the generator on every exit, including the early return
            // when the widget is absent.
            try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
                WidgetBean widgetBean = generator.getWidgets().get(widgetId);
                if (widgetBean == null) {
                    FineLoggerFactory.getLogger().error("Report dashboard data fetch skipped because widget is absent, widgetId={}, reportId={}", widgetId, reportId);
                    return Collections.emptyList();
                }
                // Must run before getPreviewResult so the preview query sees the changed paging
                // and row cap.
                prepareWidget(widgetBean);
                BIResult previewResult = DashboardBIInfoHelper.getPreviewResult(userAuthority, generator, reportPool, widgetBean);
                // Each parsed result becomes one chart data bean; null entries are skipped, so the
                // output can be shorter than the parser's list.
                List<ChatResultData> chatResultDataList = BI_RESULT_PARSER_RESOLVER.parseAll(previewResult, widgetBean);
                List<ChartDataBean> chartDataBeans = new ArrayList<>();
                for (ChatResultData chatResultData : chatResultDataList) {
                    if (chatResultData == null) {
                        continue;
                    }
                    chartDataBeans.add(chatResultData.toChartDataBean());
                }
                return chartDataBeans;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Failed to getChartDataBeansInternal", e);
            // Any failure, checked or not, is rethrown as a RuntimeException so the retry loops in
            // the entry points see it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only detail widgets change: page is set to -1 and the table style's total rows to
     * DETAIL_TABLE_MAX_ROWS; other widget types pass through untouched.
     */
    private static void prepareWidget(WidgetBean widgetBean) {
        if (widgetBean instanceof DetailWidgetBean) {
            DetailWidgetBean detailWidgetBean = (DetailWidgetBean) widgetBean;
            detailWidgetBean.setPage(-1);
            detailWidgetBean.getSettings().getTableStyle().setTotalRows(DETAIL_TABLE_MAX_ROWS);
        }
    }

    /**
     * A null or empty input yields two empty lists; otherwise one row bean and one metadata map
     * are produced per chart, in input order.
     */
    private static DashboardDataFetchResult toLimitedRowDataFetchResult(List<ChartDataBean> chartDataBeans) {
        if (chartDataBeans == null || chartDataBeans.isEmpty()) {
            return new DashboardDataFetchResult(Collections.emptyList(), Collections.emptyList());
        }
        List<ChartRowDataBean> rowDataBeans = new ArrayList<>();
        List<Map<String, Object>> metaList = new ArrayList<>();
        for (int index = 0; index < chartDataBeans.size(); index++) {
            ChartDataBean chartDataBean = chartDataBeans.get(index);
            RowDataWithMeta rowDataWithMeta = toLimitedRowDataBean(chartDataBean);
            rowDataBeans.add(rowDataWithMeta.getChartRowDataBean());
            Map<String, Object> meta = rowDataWithMeta.getMeta();
            // The index ties each metadata map to its chart's position in the list.
            meta.put("chartDataIndex", index);
            metaList.add(meta);
        }
        return new DashboardDataFetchResult(rowDataBeans, metaList);
    }

    private static RowDataWithMeta toLimitedRowDataBean(ChartDataBean chartDataBean) {
        // A null chart still takes a slot, as an empty bean with zero original and returned rows,
        // keeping both lists aligned with the input.
        if (chartDataBean == null) {
            ChartRowDataBean empty = new ChartRowDataBean(Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList());
            return new RowDataWithMeta(empty, buildRowDataMeta(empty, 0, 0));
        }
        List<String> fieldIds = chartDataBean.getFieldIds() == null ? Collections.emptyList() : chartDataBean.getFieldIds();
        List<String> fieldNames = chartDataBean.getFieldNames() == null ? Collections.emptyList() : chartDataBean.getFieldNames();
        List<List<Object>> fieldData = chartDataBean.getFieldData() == null ? Collections.emptyList() : chartDataBean.getFieldData();
        // Field data is column-major: each inner list holds one field's values, and the row count
        // is the length of the longest column.
        int originalRows = inferRowCount(fieldData);
        // For example, 150000 original rows give 100000 returned rows and truncated true; 40 rows
        // stay 40.
        int returnedRows = Math.min(originalRows, AI_CHART_DATA_MAX_ROWS);
        // Field names set the column count when present, so data columns beyond the names are
        // dropped; only with no names does the number of data columns decide.
        int fieldCount = fieldNames.isEmpty() ? fieldData.size() : fieldNames.size();
        List<List<Object>> rowData = new ArrayList<>(returnedRows);
        // Transposes columns into rows: with columns [a,b,c] and [x], row 0 is [a,x], row 1 is
        // [b,null] and row 2 is [c,null].
        for (int rowIndex = 0; rowIndex < returnedRows; rowIndex++) {
            List<Object> row = new ArrayList<>(fieldCount);
            for (int columnIndex = 0; columnIndex < fieldCount; columnIndex++) {
                row.add(getColumnValue(fieldData, columnIndex, rowIndex));
            }
            rowData.add(row);
        }
        ChartRowDataBean rowDataBean = new ChartRowDataBean(fieldIds, fieldNames, rowData, Collections.emptyList());
        return new RowDataWithMeta(rowDataBean, buildRowDataMeta(rowDataBean, originalRows, returnedRows));
    }

    /**
     * Null columns are ignored; an empty or all-null list gives zero rows.
     */
    private static int inferRowCount(List<List<Object>> fieldData) {
        int rowCount = 0;
        for (List<Object> column : fieldData) {
            if (column != null) {
                rowCount = Math.max(rowCount, column.size());
            }
        }
        return rowCount;
    }

    private static Object getColumnValue(List<List<Object>> fieldData, int columnIndex, int rowIndex) {
        // Null for a column index past the data, which happens when there are more field names
        // than data columns.
        if (columnIndex >= fieldData.size()) {
            return null;
        }
        List<Object> column = fieldData.get(columnIndex);
        // Null columns and rows past a shorter column also read as null, padding ragged data to
        // the full row count.
        if (column == null || rowIndex >= column.size()) {
            return null;
        }
        return column.get(rowIndex);
    }

    /**
     * Metadata records the fixed row limit, both row counts and whether rows were cut; fieldCount
     * falls back to 0 when the bean has no field names.
     */
    private static Map<String, Object> buildRowDataMeta(ChartRowDataBean chartRowDataBean,
                                                        int originalRows,
                                                        int returnedRows) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("rowLimit", AI_CHART_DATA_MAX_ROWS);
        meta.put("originalRows", originalRows);
        meta.put("returnedRows", returnedRows);
        meta.put("truncated", originalRows > returnedRows);
        meta.put("fieldCount", chartRowDataBean.getFieldNames() == null ? 0 : chartRowDataBean.getFieldNames().size());
        meta.put("fieldNames", chartRowDataBean.getFieldNames());
        return meta;
    }

    /**
     * Builds log-only metadata from the raw beans without converting or capping them; null beans
     * report zero rows and no field names.
     */
    private static List<Map<String, Object>> buildColumnDataMetaList(List<ChartDataBean> chartDataBeans) {
        if (chartDataBeans == null || chartDataBeans.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> metaList = new ArrayList<>();
        for (int index = 0; index < chartDataBeans.size(); index++) {
            ChartDataBean chartDataBean = chartDataBeans.get(index);
            Map<String, Object> meta = new LinkedHashMap<>();
            List<List<Object>> fieldData = chartDataBean == null || chartDataBean.getFieldData() == null
                    ? Collections.emptyList() : chartDataBean.getFieldData();
            List<String> fieldNames = chartDataBean == null || chartDataBean.getFieldNames() == null
                    ? Collections.emptyList() : chartDataBean.getFieldNames();
            meta.put("chartDataIndex", index);
            meta.put("originalRows", inferRowCount(fieldData));
            meta.put("fieldCount", fieldNames.size());
            meta.put("fieldNames", fieldNames);
            metaList.add(meta);
        }
        return metaList;
    }

    /**
     * Each entry holds at most the first LOG_SAMPLE_ROWS rows of one chart and is used only in the
     * info log.
     */
    private static List<List<List<Object>>> buildSampleRows(List<ChartRowDataBean> chartRowDataBeans) {
        if (chartRowDataBeans == null || chartRowDataBeans.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<List<Object>>> sampleRows = new ArrayList<>();
        for (ChartRowDataBean chartRowDataBean : chartRowDataBeans) {
            List<List<Object>> rows = chartRowDataBean == null || chartRowDataBean.getRowData() == null
                    ? Collections.emptyList() : chartRowDataBean.getRowData();
            // subList returns a view rather than a copy; min keeps the end within bounds, so a
            // chart with 5 rows yields all 5.
            sampleRows.add(rows.subList(0, Math.min(rows.size(), LOG_SAMPLE_ROWS)));
        }
        return sampleRows;
    }

}
