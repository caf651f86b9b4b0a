/*
 * Exposes an agent tool that loads one table widget from a dashboard under the caller's authority,
 * runs it through the widget preview engine and returns its headers, rows and column formats as a
 * map. call validates arguments and resolves the user and filter conditions; fetchSingleWidgetPage
 * then builds a full template pool and export generator, finds the widget, sizes its row and
 * column limits from a configured cell budget and previews it. Cross tables that still have
 * vertical pages are fetched a second time with a larger row limit when the budget allows it.
 * Detail results keep raw values per header, while other tables are parsed twice so headers keep
 * display text and metric cells carry raw values. The limit setters mutate the widget bean in
 * place, so they must run before each preview call.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.impl.service.export.ExportParameter;
import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.setting.WidgetView;
import com.solberix.dashboard.api.bean.widget.setting.table.TableStyleBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.WidgetSettingsBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailHeaderItem;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailValueItem;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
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
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.dora.agent.config.DashboardDataFetchConfig;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Fetch a table widget using production-like widget execution and return rows in a compact JSON payload.
 */
@AutoBind
public class DashboardQueryTableRowsTool implements Tool {

    private static final int MIN_BUDGET_COLUMNS = 8;

    /**
     * Upper bound on the number of rows fetched for a single widget.
     */
    private static final int MAX_ROW_LIMIT = 500_000;

    /**
     * Fallback flattened-column count when the widget view does not expose dimension, view, or column metadata.
     */
    private static final int FALLBACK_COLUMN_COUNT = 20;

    /**
     * Default cross-table column budget.
     */
    private static final int DEFAULT_COLUMN_SIZE = 200;

    /**
     * Maximum cross-table column budget.
     */
    private static final int MAX_COLUMN_SIZE = 500;

    /**
     * Looked up from ConversationContext when the tool is constructed, so that context must
     * already hold these beans by then.
     */
    private final WidgetExecutorServiceAdapter executorServiceAdapter =
            ConversationContext.getBean(WidgetExecutorServiceAdapter.class);

    private final BIResultParserResolver biResultParserResolver =
            ConversationContext.getBean(BIResultParserResolver.class);

    private final SubjectResourceMetaInfoRepository metaInfoRepository =
            ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);

    public DashboardQueryTableRowsTool() {
    }

    /**
     * The locale argument is not used, so every locale gets the same English name, description and
     * schema; the read-only hint reflects that the tool only previews data.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "dashboard.query_table_rows",
                "Fetch Table Widget Detail Data",
                "Fetch table widget (detail/group/cross table) data for DuckDB deep analysis",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder()
                        .readOnlyHint(true)
                        .build()
        );
    }

    /**
     * Arguments are checked in order dashboardId, widgetId, subjectId, so the first blank one
     * decides the failure message; blank means null or whitespace only, and the untrimmed value is
     * what is passed on. Any exception from resolution or fetching is logged and turned into a
     * failure result instead of propagating.
     */
    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // A null request or null argument map is treated as empty, so the required-argument checks
        // below report the failure.
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments()
                : Collections.<String, Object>emptyMap();
        String dashboardId = stringArg(args, "dashboardId");
        if (dashboardId == null || dashboardId.trim().isEmpty()) {
            return ToolResult.failure("dashboardId is required");
        }
        String widgetId = stringArg(args, "widgetId");
        if (widgetId == null || widgetId.trim().isEmpty()) {
            return ToolResult.failure("widgetId is required");
        }
        String subjectId = stringArg(args, "subjectId");
        if (subjectId == null || subjectId.trim().isEmpty()) {
            return ToolResult.failure("subjectId is required");
        }
        // Out-of-range or unparsable values are clamped, not rejected: missing gives 200, 0 gives
        // 1, 900 gives 500.
        int columnSize = positiveLimitArg(args, "columnSize", DEFAULT_COLUMN_SIZE, MAX_COLUMN_SIZE);
        try {
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] start, dashboardId={}, widgetId={}, subjectId={}, columnSize={}",
                    dashboardId, widgetId, subjectId, columnSize);
            // Checked inside the try so a failure while reading the session or MCP context is also
            // reported through the catch block.
            UserAuthority userAuthority = resolveUserAuthority(context);
            if (userAuthority == null) {
                return ToolResult.failure("userAuthority is missing");
            }
            List<QueryCondition> queryConditions = DashboardConditionResolver.parseConditions(args);
            Object controlValuesRaw = args.get("controlValues");
            Map<String, Object> conditions = Collections.emptyMap();
            // Without dashboard metadata the fetch still runs unfiltered, but only when the caller
            // passed no query conditions and no control values; otherwise filters would be
            // silently dropped, so the call fails instead.
            SubjectResourceMetaInfo metaInfo = metaInfoRepository.getMetaInfo(dashboardId).orElse(null);
            if (metaInfo != null) {
                conditions = DashboardConditionResolver.resolve(metaInfo, queryConditions, controlValuesRaw);
            } else if (!queryConditions.isEmpty() || controlValuesRaw != null) {
                return ToolResult.failure("dashboard metadata is missing, cannot apply filter conditions for large table");
            }
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] resolved conditions, dashboardId={}, queryConditions={}, controlValues={}, resolvedConditions={}",
                    dashboardId, queryConditions, controlValuesRaw, conditions);

            Map<String, Object> payload = fetchSingleWidgetPage(
                    dashboardId, subjectId, widgetId, userAuthority, columnSize, conditions, metaInfo);

            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] dashboardId={}, widgetId={}, rows={}, row_limit={}, truncated={}",
                    dashboardId, widgetId, payload.get("row_count"), payload.get("row_limit"), payload.get("truncated"));
            // The data travels in the payload map; the text content is a fixed acknowledgement.
            return ToolResult.success(payload, Collections.singletonList(ToolContent.text("ok")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DashboardQueryTableRowsTool] failed, dashboardId={}, widgetId={}", dashboardId, widgetId, e);
            return ToolResult.failure("Failed to fetch table data: " + e.getMessage());
        }
    }

    /**
     * Loads the full template for the target report, locates the widget by wid, then previews it with
     * the resolved conditions and returns the result as headers and rows.
     */
    private Map<String, Object> fetchSingleWidgetPage(String dashboardId, String subjectId, String widgetId,
                                                       UserAuthority userAuthority, int columnSize,
                                                       Map<String, Object> conditions,
                                                       SubjectResourceMetaInfo metaInfo) throws Exception {
        // The dashboard entry ID is used directly as the report ID for the template lookup.
        String reportId = dashboardId;
        Optional<ReportBean> reportBeanOpt = ReportBeanUtils.getReportBean(reportId);
        if (!reportBeanOpt.isPresent()) {
            throw new IllegalStateException("report not found: " + reportId);
        }
        ReportBean reportBean = reportBeanOpt.get();
        // Builds the pool with VIEW entry type under the caller's authority, so the template and
        // its data are resolved with that user's permissions.
        FineReportPoolBean poolBean = FineReportPoolBeanCreator.create(reportBean, userAuthority, FineReportEntryType.VIEW);
        FineReportPool reportPool = FineReportPoolFactory.templateFullPool(poolBean);

        // Resolved conditions reach the engine as refer parameters, which makes the preview
        // pre-filtered rather than filtered afterwards.
        Hashtable<String, String[]> conditionParams = DashboardBIInfoHelper.getConditionParams(conditions);
        ExportParameter parameter = new ExportParameter();
        parameter.setUserAuthority(userAuthority);
        parameter.setParameters(new Parameters.Builder()
                .setLocale(userAuthority.getInfo().userLocale())
                .setRefer(conditionParams)
                .build());
        ScheduleExportBean scheduleExportBean = new FineReportExportManager().getScheduleExportBean(
                userAuthority,
                parameter,
                subjectId,
                reportBean,
                reportPool
        );
        // The generator is closed by try-with-resources on every exit, including the early
        // empty-payload returns.
        try (TemplateImageExportGenerator generator = TemplateExportGeneratorFactory.create(scheduleExportBean)) {
            Map<String, WidgetBean> allWidgets = generator.getWidgets();
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] template ready, dashboardId={}, widgetId={}, widgetCount={}",
                    dashboardId, widgetId, allWidgets.size());
            WidgetBean targetWidget = findTargetWidget(allWidgets, widgetId);
            if (targetWidget == null) {
                FineLoggerFactory.getLogger().info(
                        "[DashboardQueryTableRowsTool] widget not found, widgetId={}, available={}",
                        widgetId, allWidgets.keySet()
                );
                // A missing widget is not an error: the caller gets a well-formed empty payload
                // and the log lists the available keys.
                return buildEmptyPayload();
            }
            // Decide whether auto-paging is needed based on the widget type.
            boolean detailAllPageMode = targetWidget instanceof DetailWidgetBean;
            // Apply fetch limits based on the configured threshold.
            int rowLimit = resolveRowLimit(targetWidget, columnSize);
            // Must run before the preview, because the engine reads the row and column counts from
            // the widget bean itself.
            applyFetchLimit(targetWidget, rowLimit, columnSize);
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] preview start, dashboardId={}, widgetId={}, widgetType={}, rowLimit={}, columnSize={}",
                    dashboardId, widgetId, targetWidget.getClass().getSimpleName(), rowLimit, columnSize);

            // Uses the parameters held by the generator's export bean, which were built above with
            // the resolved refer conditions.
            BIResult biResult = executorServiceAdapter.getPreviewResult(
                    targetWidget,
                    userAuthority,
                    generator.getBean().getParameter().getParameters()
            );
            // Empty payloads are returned for a null result or an unparseable one, so callers
            // cannot tell these cases apart from an empty table.
            if (biResult == null) {
                return buildEmptyPayload();
            }
            // Decorated meta is only for headers/column_formats.

            ChartDataBean chartData = parseResult(biResult, targetWidget, userAuthority);
            if (chartData == null || chartData.getFieldNames() == null) {
                return buildEmptyPayload();
            }
            // hasYNext: vertical paging; hasXNext: horizontal paging.
            // When a cross table still has vertical pages left, refetch with a larger row budget.
            int crossRetryRowLimit = resolveCrossRetryRowLimit(widgetId, targetWidget, biResult, chartData, rowLimit);
            // A result of 0 means no retry; on retry the widget bean is mutated again with the
            // larger limit, so a failed retry leaves the bean holding the new limit while the
            // first result is kept.
            if (crossRetryRowLimit > 0) {
                applyFetchLimit(targetWidget, crossRetryRowLimit, columnSize);
                FineLoggerFactory.getLogger().info(
                        "[DashboardQueryTableRowsTool] cross table retry preview start, widgetId={}, rowLimit={}, columnSize={}",
                        widgetId, crossRetryRowLimit, columnSize);
                BIResult retryResult = executorServiceAdapter.getPreviewResult(
                        targetWidget,
                        userAuthority,
                        generator.getBean().getParameter().getParameters()
                );
                ChartDataBean retryData = retryResult == null
                        ? null
                        : parseResult(retryResult, targetWidget, userAuthority);
                // The retry result replaces the first one only when it parses; otherwise rowLimit,
                // biResult and chartData stay as fetched first.
                if (retryData != null && retryData.getFieldNames() != null) {
                    FineLoggerFactory.getLogger().info(
                            "[DashboardQueryTableRowsTool] cross table refetch, widgetId={}, row_limit {} -> {}",
                            widgetId, rowLimit, crossRetryRowLimit);
                    rowLimit = crossRetryRowLimit;
                    biResult = retryResult;
                    chartData = retryData;
                }
            }
            // Taken after the retry decision so paging and truncation flags describe the result
            // that is actually returned.
            PageFetchInfo pageFetchInfo = PageFetchInfo.from(biResult);
            TableWidgetBean tableWidget = targetWidget instanceof TableWidgetBean ? (TableWidgetBean) targetWidget : null;
            // Detail results take their own path and skip the second parse below, because raw
            // values are read per header from the detail items.
            if (biResult instanceof DetailPreviewResult) {
                return buildDetailRawPayload(tableWidget, (DetailPreviewResult) biResult, rowLimit, columnSize,
                        detailAllPageMode, pageFetchInfo, resolveLocale(userAuthority), metaInfo, widgetId);
            }
            // Captured before replaceMetricFormatTextWithRaw, which rewrites biResult; reading it
            // afterwards would give raw-value headers instead of display text.
            List<String> displayHeaders = chartData.getFieldNames();
            // Headers keep the formatted parse; values are re-parsed after metric format text is replaced with raw values.
            DashboardRawValueHelper.replaceMetricFormatTextWithRaw(biResult, metaInfo, widgetId);
            ChartDataBean rawChartData = parseResult(biResult, targetWidget, userAuthority);
            if (rawChartData == null || rawChartData.getFieldNames() == null) {
                return buildEmptyPayload();
            }
            // Rows come from the raw parse while headers come from the formatted parse, so both
            // parses must produce the same column order for them to line up.
            List<List<Object>> rawRows = transposeToRows(rawChartData.getFieldData());
            DashboardTableColumnFormats columnFormats = DashboardTableColumnFormats.fromResolvedHeaders(
                    tableWidget,
                    rawChartData.getDIds(),
                    rawChartData.getFieldIds(),
                    displayHeaders,
                    displayHeaders,
                    resolveLocale(userAuthority)
            );
            List<Map<String, Object>> columnFormatList = columnFormats.toList();
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryTableRowsTool] column formats resolved, widgetId={}, headerCount={}, formatCount={}, csvHeaders={}, columnFormats={}",
                    widgetId, displayHeaders.size(), columnFormatList.size(), columnFormats.displayHeaders(), columnFormatList);

            // Headers are taken from columnFormats rather than displayHeaders, so the payload uses
            // whatever display names the format resolver settles on.
            return buildRowsPayload(columnFormats.displayHeaders(), rawRows, rowLimit, columnSize,
                    detailAllPageMode, pageFetchInfo, columnFormatList);
        }
    }

    /**
     * Locates the target widget by wid in the full template mapping.
     *
     * @param allWidgets widget mapping returned by the generator
     * @param widgetId   target widget ID
     * @return matching widget, or null when none exists
     */
    private WidgetBean findTargetWidget(Map<String, WidgetBean> allWidgets, String widgetId) {
        WidgetBean widget = allWidgets.get(widgetId);
        if (widget != null) {
            return widget;
        }
        for (WidgetBean w : allWidgets.values()) {
            if (w != null && widgetId.equals(w.getWid())) {
                return w;
            }
        }
        return null;
    }

    /**
     * Estimates the row limit from the flattened column count so the result stays within the fetch cell budget.
     *
     * @param widget     target widget, used for column count estimation
     * @param columnSize explicit cross-table column budget
     * @return reasonable row limit, clamped within [1, 500,000]
     */
    private int resolveRowLimit(WidgetBean widget, int columnSize) {
        long cellsPerRow = isCrossTable(widget)
                // Cross table: caller-provided column budget times the flattened width.
                ? (long) columnSize * flattenedWidth(widget)
                // Other tables: flattened width only.
                : flattenedWidth(widget);
        long rowLimit = DashboardDataFetchConfig.getMaxFetchCells() / cellsPerRow;
        return (int) Math.max(1L, Math.min(rowLimit, (long) MAX_ROW_LIMIT));
    }

    /**
     * A table counts as cross only when its view declares column fields; detail widgets are
     * excluded even when they are table beans.
     */
    private boolean isCrossTable(WidgetBean widget) {
        if (!(widget instanceof TableWidgetBean) || widget instanceof DetailWidgetBean) {
            return false;
        }
        TableWidgetBean table = (TableWidgetBean) widget;
        WidgetView view = table.getView();
        return view != null && view.getCols() != null && !view.getCols().isEmpty();
    }

    /**
     * Retries only when the cross result has more vertical pages and no more horizontal pages. The
     * observed column combinations come from flat rows divided by the first limit. Example: first
     * limit 1,000 and 6,000 flat rows give 6 combinations; width 5 gives 30 cells per combination;
     * a 1,000,000 budget allows 33,333 rows and the row cap 83,333, so 33,333 is returned since it
     * is at least twice 1,000.
     */
    private int resolveCrossRetryRowLimit(String widgetId, WidgetBean widget, BIResult biResult,
                                           ChartDataBean chartData, int firstRowLimit) {
        if (!isCrossTable(widget) || !(biResult instanceof CrossTablePreviewResult)) {
            return 0;
        }
        CrossTablePreviewResult cross = (CrossTablePreviewResult) biResult;
        if (!cross.isHasYNext() || cross.isHasXNext()) {
            return 0;
        }

        int actualColCombos = Math.max(1, flatRowCount(chartData) / Math.max(1, firstRowLimit));
        long cellsPerCombo = (long) actualColCombos * flattenedWidth(widget);
        long byBudget = DashboardDataFetchConfig.getMaxFetchCells() / cellsPerCombo;
        long byRowCap = MAX_ROW_LIMIT / actualColCombos;
        int retryLimit = (int) Math.max(1L, Math.min(byBudget, byRowCap));
        // Requiring at least double the first limit avoids a second full preview that would add
        // only a few rows.
        int retryRowLimit = retryLimit >= firstRowLimit * 2 ? retryLimit : 0;
        FineLoggerFactory.getLogger().info(
                "[DashboardQueryTableRowsTool] cross table retry check, widgetId={}, hasYNext={}, hasXNext={}, flatRows={}, actualColCombos={}, firstRowLimit={}, retryRowLimit={}",
                widgetId, cross.isHasYNext(), cross.isHasXNext(), flatRowCount(chartData),
                actualColCombos, firstRowLimit, retryRowLimit);
        return retryRowLimit;
    }

    /**
     * The parser returns column-major data, so the length of the first column is the number of
     * flattened rows; empty or missing data counts as 0.
     */
    private int flatRowCount(ChartDataBean data) {
        List<List<Object>> cols = data.getFieldData();
        if (cols == null || cols.isEmpty() || cols.get(0) == null) {
            return 0;
        }
        return cols.get(0).size();
    }

    /**
     * Sums dimension, view and column field counts, e.g. 2 dimensions, 3 views and 0 columns give
     * 5; non-table widgets, a null view or an all-empty view fall back to 20 so the budget math
     * never divides by zero.
     */
    private int flattenedWidth(WidgetBean widget) {
        if (!(widget instanceof TableWidgetBean)) {
            return FALLBACK_COLUMN_COUNT;
        }
        WidgetView view = ((TableWidgetBean) widget).getView();
        if (view == null) {
            return FALLBACK_COLUMN_COUNT;
        }
        int count = sizeOf(view.getDimension()) + sizeOf(view.getViews()) + sizeOf(view.getCols());
        return count > 0 ? count : FALLBACK_COLUMN_COUNT;
    }

    private int sizeOf(List<String> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * Injects the current row limit into the widget fetch configuration.
     * <p>
     * Detail widgets use page -1 and take the row limit from tableStyle.totalRows.
     * Regular table widgets get explicit row/column counts via setRowCounts/setColCounts and page 0.
     */
    private void applyFetchLimit(WidgetBean widget, int rowLimit, int columnSize) {
        if (widget instanceof DetailWidgetBean) {
            DetailWidgetBean detail = (DetailWidgetBean) widget;
            detail.setPage(-1);
            if (detail.getSettings() != null && detail.getSettings().getTableStyle() != null) {
                detail.getSettings().getTableStyle().setTotalRows(rowLimit);
            }
            return;
        }
        if (widget instanceof TableWidgetBean) {
            TableWidgetBean table = (TableWidgetBean) widget;
            applyTableLimit(table, rowLimit, columnSize);
            table.setPage(0);
        }
    }

    /**
     * Sets tableStyle.rowCounts / colCounts on a TableWidgetBean via settings.getTableStyle().
     */
    private void applyTableLimit(TableWidgetBean widget, int rowLimit, int columnSize) {
        WidgetSettingsBean settings = widget.getSettings();
        if (settings == null || settings.getTableStyle() == null) {
            return;
        }
        TableStyleBean tableStyle = settings.getTableStyle();
        tableStyle.setRowCounts(rowLimit);
        tableStyle.setColCounts(columnSize);
    }

    /**
     * Any failure while reading the user's locale yields null instead of an exception, letting
     * format resolution proceed with a null locale.
     */
    private static Locale resolveLocale(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return null;
        }
        try {
            return userAuthority.getInfo().userLocale();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Locale lookup failures are ignored and parse failures are logged and returned as null; every
     * caller treats null, or null field names, as no data.
     */
    private ChartDataBean parseResult(BIResult biResult, WidgetBean widgetBean, UserAuthority userAuthority) {
        try {
            Locale locale = null;
            if (userAuthority != null) {
                try {
                    locale = userAuthority.getInfo().userLocale();
                } catch (Exception ignore) {
                }
            }
            return biResultParserResolver.parse(biResult, widgetBean, locale).toChartDataBean();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardQueryTableRowsTool] parse BIResult error", e);
            return null;
        }
    }

    /**
     * Detail-table-specific assembly: builds headers from DetailHeaderItem texts, resolves column formats
     * from their dIds, and keeps raw values for metric fields.
     */
    private Map<String, Object> buildDetailRawPayload(TableWidgetBean widget,
                                                      DetailPreviewResult detailResult,
                                                      int rowLimit,
                                                      int columnSize,
                                                      boolean detailAllPageMode,
                                                      PageFetchInfo pageFetchInfo,
                                                      Locale locale,
                                                      SubjectResourceMetaInfo metaInfo,
                                                      String widgetId) {
        // Header texts and dIds are collected in header order, which must match the column order
        // of each detail item row for metric detection and formats to line up.
        List<String> headers = new ArrayList<String>();
        List<String> dIds = new ArrayList<String>();
        for (DetailHeaderItem header : detailResult.getHeader()) {
            headers.add(header.getText());
            dIds.add(header.getdId());
        }
        DashboardTableColumnFormats columnFormats = DashboardTableColumnFormats.fromHeaders(
                widget, dIds, headers, locale);
        Set<String> metricFields = DashboardRawValueHelper.metricFieldNames(metaInfo, widgetId);
        List<List<Object>> rows = new ArrayList<List<Object>>();
        for (List<DetailValueItem> itemRow : detailResult.getItems()) {
            List<Object> row = new ArrayList<Object>(itemRow.size());
            for (int i = 0; i < itemRow.size(); i++) {
                // Cells beyond the header count are never treated as metrics, so a row wider than
                // the header keeps its extra cells without an index error.
                boolean metric = i < headers.size() && metricFields.contains(headers.get(i));
                row.add(DashboardRawValueHelper.rawDetailValue(itemRow.get(i), metric));
            }
            rows.add(row);
        }
        return buildRowsPayload(columnFormats.displayHeaders(), rows, rowLimit, columnSize,
                detailAllPageMode, pageFetchInfo, columnFormats.toList());
    }

    private Map<String, Object> buildRowsPayload(List<String> headers,
                                                  List<List<Object>> rows,
                                                  int rowLimit,
                                                  int columnSize,
                                                  boolean detailAllPageMode,
                                                  PageFetchInfo pageFetchInfo,
                                                  List<Map<String, Object>> columnFormats) {
        // Truncation comes from the engine's paging info for every table; detail widgets are also
        // flagged when more pages remain or the row count reached the limit, e.g. exactly 5,000
        // rows under a 5,000 limit counts as truncated.
        boolean truncated = pageFetchInfo.truncated
                || (detailAllPageMode && (pageFetchInfo.hasMore || rows.size() >= rowLimit));
        // A LinkedHashMap keeps the keys in this insertion order in the returned payload.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("headers", headers);
        payload.put("rows", rows);
        payload.put("column_formats", columnFormats);
        payload.put("row_limit", rowLimit);
        payload.put("column_size", columnSize);
        payload.put("row_count", rows.size());
        payload.put("truncated", truncated);
        payload.put("total_row_count", pageFetchInfo.totalRowCount);
        payload.put("total_column_count", pageFetchInfo.totalColumnCount);
        return payload;
    }

    /**
     * Uses the same keys as buildRowsPayload, with zero limits and counts, so consumers can read a
     * not-found or unparsed widget without special cases.
     */
    private Map<String, Object> buildEmptyPayload() {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("headers", Collections.<String>emptyList());
        payload.put("rows", Collections.<List<Object>>emptyList());
        payload.put("column_formats", Collections.<Map<String, Object>>emptyList());
        payload.put("row_limit", 0);
        payload.put("column_size", 0);
        payload.put("row_count", 0);
        payload.put("truncated", false);
        payload.put("total_row_count", 0);
        payload.put("total_column_count", 0);
        return payload;
    }

    /**
     * Converts column-major chart data returned by the parser into row-major arrays.
     */
    private List<List<Object>> transposeToRows(List<List<Object>> cols) {
        if (cols == null || cols.isEmpty() || cols.get(0) == null || cols.get(0).isEmpty()) {
            return Collections.emptyList();
        }
        int rowCount = cols.get(0).size();
        List<List<Object>> rows = new ArrayList<List<Object>>(rowCount);
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<Object>(cols.size());
            for (List<Object> col : cols) {
                row.add(r < col.size() ? col.get(r) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Only dashboardId, widgetId and subjectId are required; conditions and controlValues are read
     * from the same argument map by DashboardConditionResolver in call.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("dashboardId", prop("string", "Dashboard entry ID"));
        props.put("widgetId", prop("string", "Table widget ID (detail, group, or cross table)"));
        props.put("subjectId", prop("string", "Subject ID (from search_candidates result)"));
        props.put("columnSize", prop("integer", "Max columns for cross table, max 500, default 200"));
        props.put("conditions", prop("array",
                "Parsed query conditions from Python condition parser; applied via BI engine refer params so the exported CSV is pre-filtered before DuckDB analysis"));
        props.put("controlValues", prop("array", "Real-time dashboard control values from frontend runtime"));
        schema.put("properties", props);
        schema.put("required", Arrays.asList("dashboardId", "widgetId", "subjectId"));
        return schema;
    }

    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }

    /**
     * Non-string values are stringified, so a numeric 42 becomes "42"; only an absent or null key
     * yields null.
     */
    private String stringArg(Map<String, Object> args, String key) {
        Object v = args.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Reads the user authority from the agent session, falling back to McpUserContext when no session is available.
     */
    private UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context != null && context.getAgentContext() != null
                ? context.getAgentContext().getSession()
                : null;
        return session != null
                ? session.getUserAuthority()
                : McpUserContext.get();
    }

    /**
     * Numbers are truncated by intValue, e.g. 250.7 becomes 250; other values are parsed from
     * their string form and fall back to the default when that fails.
     */
    private int intArg(Map<String, Object> args, String key, int defaultValue) {
        Object v = args.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Clamps an integer parameter to [1, max], falling back to defaultValue when missing or not a number.
     */
    private int positiveLimitArg(Map<String, Object> args, String key, int defaultValue, int max) {
        int value = intArg(args, key, defaultValue);
        return Math.max(1, Math.min(value, max));
    }
}
