/*
 * Fetches row-oriented data for the requested widgets of one dashboard so an agent can write a
 * conclusion from it. `call` checks the arguments, the user authority and the stored dashboard
 * metadata, and merges the query conditions with the live control values. It then computes report
 * data for just the requested widgets. Each widget's `BIResult` goes through `putWidgetData`,
 * `convert` and `toRowData` to become one `ChartRowDataBean` per chart. Table results are parsed
 * twice, once before `DashboardRawValueHelper` rewrites them in place and once after, so display
 * text and raw values can be paired by chart index.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.CrossTablePreviewResult;
import com.solberix.dashboard.api.structure.result.preview.table.TablePreviewResult;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.es.repo.SubjectResourceMetaInfoRepository;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartRowDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.dora.agent.core.mcp.McpUserContext;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardConclusionChartDataFormatter;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@AutoBind
public class DashboardQueryWidgetDataTool implements Tool {

    /**
     * Used by `convert` to parse a `BIResult` into `ChatResultData`, twice per table result.
     */
    private final BIResultParserResolver biResultParserResolver =
            ConversationContext.getBean(BIResultParserResolver.class);
    /**
     * Looked up by dashboard ID. `call` gets the metadata from here and passes it down to set
     * per-column field types.
     */
    private final SubjectResourceMetaInfoRepository metaInfoRepository =
            ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The tool is marked read-only. Its input schema comes from `inputSchema`, which makes
        // only `dashboardId` and `highlightWidgetIds` required.
        return new ToolDefinition(
                "dashboard.query_widget_data",
                "Dashboard Query Widget Data",
                "Fetch only the dashboard widget data identified by highlightWidgetIds, so pass all algorithm-hit widget IDs needed for the current answer together. Returns a map of widgetId -> row-oriented widget data for dashboard conclusion.",
                inputSchema(),
                Collections.emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            // All arguments are read before any check, so a condition that fails to parse surfaces
            // as an exception that the catch below turns into a failure.
            String dashboardId = stringArg(args, "dashboardId");
            // A value that is not a list becomes an empty list and is rejected a few lines below.
            List<String> highlightWidgetIds = listStringArg(args, "highlightWidgetIds");
            List<QueryCondition> queryConditions = DashboardConditionResolver.parseConditions(args);
            String subjectIdArg = stringArg(args, "subjectId");
            if (dashboardId == null || dashboardId.trim().isEmpty()) {
                return ToolResult.failure("dashboardId is required");
            }
            // `highlightWidgetIds` cannot be null here, but it is empty when missing or when the
            // argument is not a list.
            if (highlightWidgetIds == null || highlightWidgetIds.isEmpty()) {
                return ToolResult.failure("highlightWidgetIds is required");
            }

            // Taken from the agent session when there is one, otherwise from `McpUserContext`.
            UserAuthority userAuth = resolveUserAuthority(context);
            if (userAuth == null) {
                return ToolResult.failure("userAuthority is missing");
            }

            // Trimmed before checking, so a whitespace-only `subjectId` fails the same way as a
            // missing one.
            String subjectId = subjectIdArg != null ? subjectIdArg.trim() : null;
            if (subjectId == null || subjectId.isEmpty()) {
                return ToolResult.failure("subjectId is required");
            }
            // An empty `Optional` from the repository means no metadata and ends the call with a
            // failure.
            SubjectResourceMetaInfo metaInfo = metaInfoRepository.getMetaInfo(dashboardId).orElse(null);
            if (metaInfo == null) {
                return ToolResult.failure("dashboard metadata is missing");
            }
            // The raw control values are passed through unchanged. `DashboardConditionResolver`
            // combines them with the parsed query conditions against the dashboard metadata.
            Object controlValuesRaw = args.get("controlValues");
            Map<String, Object> conditions =
                    DashboardConditionResolver.resolve(metaInfo, queryConditions, controlValuesRaw);
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryWidgetDataTool] resolved conditions, dashboardId={}, queryConditions={}, controlValues={}, resolvedConditions={}",
                    dashboardId,
                    queryConditions,
                    controlValuesRaw,
                    conditions
            );
            // The `LinkedHashSet` drops duplicate IDs but keeps the request order, and only these
            // widgets are calculated.
            DashboardBIInfoHelper.ReportDataWithWidgets reportData =
                    DashboardBIInfoHelper.calculateReportDataWithWidgets(
                            dashboardId,
                            subjectId,
                            conditions,
                            userAuth,
                            new LinkedHashSet<>(highlightWidgetIds)
                    );
            Map<String, BIResult> allWidgetResults = reportData.getResults();
            Map<String, WidgetBean> allWidgets = reportData.getWidgets();
            // This can be null if the lookup throws. Parsing then runs with a null locale.
            Locale userLocale = resolveLocale(userAuth);
            // Keeps insertion order, so keys come out in request order, with a widget's extra
            // charts right after its first one.
            Map<String, ChartRowDataBean> result = new LinkedHashMap<>();
            // The original list is iterated, duplicates included; `putWidgetData` skips IDs it has
            // already stored.
            for (String widgetId : highlightWidgetIds) {
                putWidgetData(result, allWidgetResults, allWidgets, widgetId, userLocale, metaInfo);
            }
            // Counts non-null map entries, extra `#chartN` keys included, so "fetched" can be
            // larger than "requested".
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryWidgetDataTool] done, dashboardId={}, requested={}, fetched={}",
                    dashboardId,
                    highlightWidgetIds.size(),
                    result.values().stream().filter(v -> v != null).count()
            );
            // The resolved conditions are returned with the data so the caller can see which
            // filters were applied.
            Map<String, Object> structuredResult = new LinkedHashMap<>();
            structuredResult.put("widgetData", result);
            structuredResult.put("resolvedConditions", conditions);
            return ToolResult.success(
                    structuredResult,
                    Collections.singletonList(ToolContent.text("ok"))
            );
        } catch (Exception e) {
            // Any exception ends in a failure that carries the exception message. The dashboard ID
            // is read again because the local variable is out of scope here.
            FineLoggerFactory.getLogger().error(
                    "[DashboardQueryWidgetDataTool] failed, dashboardId={}",
                    stringArg(request.getArguments(), "dashboardId"),
                    e
            );
            return ToolResult.failure(e.getMessage());
        }
    }

    /**
     * Convert all charts for a widget into separate result keys.
     * Only the first chart keeps the original widgetId; charts #2, #3... use suffixes.
     */
    private List<ChartRowDataBean> putWidgetData(Map<String, ChartRowDataBean> result,
                                                 Map<String, BIResult> allWidgetResults,
                                                 Map<String, WidgetBean> allWidgets,
                                                 String widgetId,
                                                 Locale locale,
                                                 SubjectResourceMetaInfo metaInfo) {
        // A repeated widget ID reuses what is already stored, which may be a null entry, instead
        // of converting again.
        if (result.containsKey(widgetId)) {
            return Collections.singletonList(result.get(widgetId));
        }
        // A widget missing from either map still works: no `BIResult` means no charts, and a
        // missing `WidgetBean` is passed on as null.
        BIResult biResult = allWidgetResults == null ? null : allWidgetResults.get(widgetId);
        WidgetBean widget = allWidgets == null ? null : allWidgets.get(widgetId);
        List<ChartRowDataBean> widgetDatas = biResult != null
                ? convert(biResult, widget, locale, metaInfo, widgetId)
                : Collections.emptyList();
        // A widget without parsable charts still gets a key with a null value, so the caller can
        // tell it was requested but returned nothing.
        if (widgetDatas.isEmpty()) {
            result.put(widgetId, null);
            return Collections.emptyList();
        }
        // For example, three charts for "w1" give the keys "w1", "w1#chart2" and "w1#chart3".
        for (int i = 0; i < widgetDatas.size(); i++) {
            result.put(buildChartId(widgetId, i), widgetDatas.get(i));
        }
        return widgetDatas;
    }

    /**
     * Build the result key for the i-th chart in a widget.
     * Chart 0 (first chart) keeps the original widgetId; chart 1 → widgetId#chart2; chart 2 → widgetId#chart3.
     *
     * @param widgetId original widget ID from the request
     * @param index    0-based chart index
     * @return chartId
     */
    private String buildChartId(String widgetId, int index) {
        if (index == 0) {
            return widgetId;
        }
        return widgetId + "#chart" + (index + 1);
    }

    /**
     * Convert BIResult to a list of ChartRowDataBean (one per chart within the widget).
     */
    private List<ChartRowDataBean> convert(BIResult result,
                                           WidgetBean widget,
                                           Locale locale,
                                           SubjectResourceMetaInfo metaInfo,
                                           String widgetId) {
        try {
            List<ChartDataBean> displayChartData = Collections.emptyList();
            // Only table results need display text. Their first parse runs before the in-place
            // raw-value rewrite below, so it still sees the formatted values.
            if (isTableResult(result)) {
                displayChartData = CollectionUtils.ensureNotNull(biResultParserResolver.parseAll(result, null, locale)).stream()
                        .filter(chatResultData -> chatResultData != null)
                        .map(ChatResultData::toChartDataBean)
                        .collect(Collectors.toList());
            }
            // This mutates `result` in place. It must come after the display parse and before the
            // raw parse, or one of the two would see the wrong text.
            DashboardRawValueHelper.replaceMetricFormatTextWithRaw(
                    result,
                    widget instanceof TableWidgetBean ? (TableWidgetBean) widget : null
            );
            // The second parse reads the rewritten result, so table metric cells now carry raw
            // values.
            List<ChatResultData> rawResults =
                    CollectionUtils.ensureNotNull(biResultParserResolver.parseAll(result, null, locale)).stream()
                            .filter(chatResultData -> chatResultData != null)
                            .collect(Collectors.toList());
            List<ChartDataBean> finalDisplayChartData = displayChartData;
            // Raw and display charts are matched by position. Index 1 pairs with display chart 1
            // if there is one, otherwise with null. Non-table results always get null, because
            // their display list stays empty.
            return IntStream.range(0, rawResults.size())
                    .mapToObj(index -> toRowData(
                            result,
                            widget,
                            rawResults.get(index),
                            index < finalDisplayChartData.size() ? finalDisplayChartData.get(index) : null,
                            locale,
                            metaInfo,
                            widgetId
                    ))
                    .filter(rowData -> rowData != null)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // A parse failure gives an empty list, which `putWidgetData` records as a null entry
            // for the widget.
            FineLoggerFactory.getLogger().error("[DashboardQueryWidgetDataTool] BIResult parse failed", e);
            return Collections.emptyList();
        }
    }

    private ChartRowDataBean toRowData(BIResult result,
                                       WidgetBean widget,
                                       ChatResultData chatResultData,
                                       ChartDataBean displayChartData,
                                       Locale locale,
                                       SubjectResourceMetaInfo metaInfo,
                                       String widgetId) {
        // Only non-table charts go through the conclusion formatter. Table charts keep the parsed
        // bean as it is.
        boolean tableWidget = isTableResult(result);
        ChartDataBean chartDataBean = chatResultData.toChartDataBean();
        if (!tableWidget) {
            chartDataBean = DashboardConclusionChartDataFormatter.format(result, chartDataBean, locale, widget);
        }

        ChartRowDataBean rowData = ChartRowDataBean.fromChartDataBean(chartDataBean);
        if (rowData != null) {
            rowData.setTableWidget(tableWidget);
            // The first pass takes field types from the parsed headers, with "Dimension" and
            // "Metric" lowercased. `applyFieldTypesFromMeta` may override them next.
            rowData.setFieldTypes(CollectionUtils.ensureNotNull(chatResultData.getHeaders()).stream()
                    .map(HeaderCell::getFieldType)
                    .map(fieldType -> normalizeFieldType(fieldType == null ? null : String.valueOf(fieldType)))
                    .collect(Collectors.toList()));
            // Metadata types take priority by field name. Columns without a metadata match keep
            // the header-derived type from the line above.
            applyFieldTypesFromMeta(rowData, metaInfo, widgetId);
            // Column formats need a `TableWidgetBean`. Display headers come from the pre-rewrite
            // parse when there is one, otherwise from the raw field names.
            if (tableWidget && widget instanceof TableWidgetBean) {
                List<String> displayHeaders = displayChartData == null
                        ? chartDataBean.getFieldNames()
                        : displayChartData.getFieldNames();
                DashboardTableColumnFormats formats =
                        DashboardTableColumnFormats.fromResolvedValues(
                                (TableWidgetBean) widget,
                                chartDataBean.getDIds(),
                                chartDataBean.getFieldIds(),
                                displayHeaders,
                                displayHeaders,
                                displayChartData == null ? null : displayChartData.getFieldData(),
                                chartDataBean.getFieldData(),
                                rowData.getFieldTypes(),
                                locale
                        );
                // Field names are replaced with the headers the formats resolved, so names and
                // column formats stay aligned.
                rowData.setFieldNames(formats.displayHeaders());
                rowData.setColumnFormats(formats.toList());
            }
            // Duplicate field IDs are suffixed after the format step has already used the original
            // IDs.
            rowData.setFieldIds(uniqueFieldIds(rowData.getFieldIds()));
            // Paging info is read from the same result, so the caller can see whether more rows
            // exist beyond this page.
            PageFetchInfo pageInfo = PageFetchInfo.from(result);
            rowData.setHasNext(pageInfo.hasMore);
            rowData.setTotalRowCount(pageInfo.totalRowCount);
        }
        return rowData;
    }

    private boolean isTableResult(BIResult result) {
        return result instanceof DetailPreviewResult
                || result instanceof TablePreviewResult
                || result instanceof CrossTablePreviewResult;
    }

    /**
     * Null or empty input is returned as it is. For example, ["a","b","a","a"] becomes
     * ["a","b","a_1","a_2"].
     */
    static List<String> uniqueFieldIds(List<String> fieldIds) {
        if (CollectionUtils.isEmpty(fieldIds)) {
            return fieldIds;
        }
        Map<String, Integer> seen = new HashMap<>();
        return IntStream.range(0, fieldIds.size())
                .mapToObj(index -> {
                    String fieldId = fieldIds.get(index);
                    // `seen` counts earlier occurrences, so the nth repeat gets suffix n and the
                    // first keeps the bare ID.
                    int count = seen.getOrDefault(fieldId, 0);
                    seen.put(fieldId, count + 1);
                    return count == 0 ? fieldId : fieldId + "_" + count;
                })
                .collect(Collectors.toList());
    }

    /**
     * Matches case-insensitively, so "DIMENSION" becomes "dimension". Other values pass through
     * unchanged, and an empty string becomes null.
     */
    static String normalizeFieldType(String fieldType) {
        if (fieldType == null || fieldType.isEmpty()) {
            return null;
        }
        if ("Dimension".equalsIgnoreCase(fieldType)) {
            return "dimension";
        }
        if ("Metric".equalsIgnoreCase(fieldType)) {
            return "metric";
        }
        return fieldType;
    }

    private void applyFieldTypesFromMeta(ChartRowDataBean widgetData, SubjectResourceMetaInfo metaInfo, String widgetId) {
        // Without field names, metadata or chart widget infos, the header-derived types from
        // `toRowData` are left as they are.
        if (widgetData == null || widgetData.getFieldNames() == null || metaInfo == null || metaInfo.getChartWidgetInfos() == null) {
            return;
        }
        // Only the first metadata entry whose ID equals `widgetId` is used.
        ChartWidgetMetaInfo chartWidgetMetaInfo = metaInfo.getChartWidgetInfos().stream()
                .filter(widget -> widgetId.equals(widget.getId()))
                .findFirst()
                .orElse(null);
        if (chartWidgetMetaInfo == null || chartWidgetMetaInfo.getFieldMetas() == null) {
            return;
        }
        // Each metadata field is stored under its own name and under that name with a trailing
        // "-D" or "-T" removed. `putIfAbsent` keeps the first type seen for a key.
        Map<String, String> typeByName = new LinkedHashMap<>();
        chartWidgetMetaInfo.getFieldMetas().stream()
                .filter(f -> f.getFieldName() != null && f.getFieldType() != null)
                .forEach(field -> {
                    String fieldType = normalizeMetaFieldType(field.getFieldType());
                    typeByName.putIfAbsent(field.getFieldName(), fieldType);
                    typeByName.putIfAbsent(normalizeMetaFieldName(field.getFieldName()), fieldType);
                });
        // The new list has exactly one entry per field name. A column whose name is not in the map
        // falls back to its existing type at the same index, or to null when there is none.
        List<String> fieldTypes = IntStream.range(0, widgetData.getFieldNames().size())
                .mapToObj(index -> typeByName.getOrDefault(
                        widgetData.getFieldNames().get(index),
                        getFieldType(widgetData, index)
                ))
                .collect(Collectors.toList());
        widgetData.setFieldTypes(fieldTypes);
    }

    /**
     * `DIMENSION`, `DATE` and `METRIC` become lowercase strings. Any other enum constant gives
     * null.
     */
    static String normalizeMetaFieldType(FieldMetaInfo.FieldType fieldType) {
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case DIMENSION:
                return "dimension";
            case DATE:
                return "date";
            case METRIC:
                return "metric";
            default:
                return null;
        }
    }

    /**
     * Bounds-checked, because the existing type list can be shorter than the field name list.
     */
    private String getFieldType(ChartRowDataBean widgetData, int index) {
        return widgetData.getFieldTypes() != null && index < widgetData.getFieldTypes().size()
                ? normalizeFieldType(widgetData.getFieldTypes().get(index))
                : null;
    }

    /**
     * For example, "Sales-D" becomes "Sales". A name of two characters or fewer, such as "-D"
     * itself, is returned as it is.
     */
    static String normalizeMetaFieldName(String fieldName) {
        if (fieldName == null || fieldName.length() <= 2) {
            return fieldName;
        }
        if (fieldName.endsWith("-D") || fieldName.endsWith("-T")) {
            return fieldName.substring(0, fieldName.length() - 2);
        }
        return fieldName;
    }

    /**
     * A failure is logged and gives null instead of failing the whole call.
     */
    private Locale resolveLocale(UserAuthority userAuth) {
        try {
            return userAuth.getInfo().userLocale();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardQueryWidgetDataTool] resolve user locale error", e);
            return null;
        }
    }

    /**
     * The session's authority is preferred. `McpUserContext` is used only when there is no
     * context, agent context or session.
     */
    private UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context != null && context.getAgentContext() != null
                ? context.getAgentContext().getSession() : null;
        return session != null ? session.getUserAuthority() : McpUserContext.get();
    }

    private List<String> listStringArg(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        return listStringValue(v);
    }

    /**
     * Each element goes through `String.valueOf`, so numeric IDs become strings and a null element
     * becomes "null".
     */
    private List<String> listStringValue(Object v) {
        if (v instanceof List) {
            return ((List<?>) v).stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Non-string values are converted with `String.valueOf`. Only a missing key or a null value
     * gives null.
     */
    private String stringArg(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Builds a JSON-Schema-style map in which only `dashboardId` and `highlightWidgetIds` are
     * listed as required.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("dashboardId", prop("string", "Dashboard entry ID"));
        props.put("highlightWidgetIds", prop("array", "Algorithm-hit widget IDs needed for the current answer; prefer one batched call over repeated single-widget calls"));
        props.put("conditions", prop("array", "Parsed query conditions from Python condition parser"));
        props.put("subjectId", prop("string", "Subject ID (optional, skips internal lookup if provided)"));
        props.put("controlValues", prop("array", "Real-time dashboard control values from frontend runtime"));
        schema.put("properties", props);
        schema.put("required", Arrays.asList("dashboardId", "highlightWidgetIds"));
        return schema;
    }

    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }
}
