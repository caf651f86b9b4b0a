/*
 * Answers an agent tool call by computing every widget of one dashboard in a single report run and
 * returning row-oriented data for the requested widget IDs, plus a few extra widgets. `call` first
 * validates the arguments, the user authority and the dashboard metadata. It then turns the parsed
 * query conditions and live control values into one condition map and runs the calculation. Each
 * widget passes through `putWidgetData`, which converts its `BIResult` into one or more
 * `ChartRowDataBean` entries and writes them into a shared ordered map. After the requested
 * widgets, condition-control widgets are added; if none of them adds an entry, up to ten other
 * widgets that have rows are added instead.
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
import com.solberix.plugin.chat.dashboard.dto.retrieval.RetrievalPubDashboardResultDTO;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@AutoBind
public class DashboardQueryWidgetDataTool implements Tool {

    /**
     * Both beans are fetched from `ConversationContext` when the instance is built, so the context
     * must already hold them by then.
     */
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);
    private final SubjectResourceMetaInfoRepository metaInfoRepository = ConversationContext.getBean(SubjectResourceMetaInfoRepository.class);

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        // The description tells the model to batch widget IDs because each call recalculates the
        // whole dashboard before filtering; the definition is marked read-only.
        return new ToolDefinition(
                "dashboard.query_widget_data",
                "Dashboard Query Widget Data",
                "Fetch widget data for given dashboard. Java calculates all widget results once in memory, "
                        + "then filters by highlightWidgetIds, so pass all algorithm-hit widget IDs needed for "
                        + "the current answer together. Returns a map of widgetId -> row-oriented widget data "
                        + "for dashboard conclusion.",
                inputSchema(),
                Collections.<String, Object>emptyMap(),
                ToolAnnotations.builder().readOnlyHint(true).build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        try {
            Map<String, Object> args = request.getArguments();
            // `stringArg` turns any non-null value into text with `String.valueOf`, so a numeric
            // ID becomes a string and a missing key gives null.
            String dashboardId = stringArg(args, "dashboardId");
            // Anything that is not a `List`, such as a single bare string ID, yields an empty list
            // and fails the required check below.
            List<String> highlightWidgetIds = listStringArg(args, "highlightWidgetIds");
            // Conditions are parsed before validation; if parsing throws, the catch block turns
            // the exception message into a failure result.
            List<QueryCondition> queryConditions = DashboardConditionResolver.parseConditions(args);
            String subjectIdArg = stringArg(args, "subjectId");

            if (dashboardId == null || dashboardId.trim().isEmpty()) {
                return ToolResult.failure("dashboardId is required");
            }
            if (highlightWidgetIds == null || highlightWidgetIds.isEmpty()) {
                return ToolResult.failure("highlightWidgetIds is required");
            }

            // Prefers the authority of the agent session and falls back to `McpUserContext` when
            // there is no session.
            UserAuthority userAuth = resolveUserAuthority(context);
            if (userAuth == null) {
                return ToolResult.failure("userAuthority is missing");
            }

            // subjectId must be supplied by the caller
            String subjectId = subjectIdArg != null ? subjectIdArg.trim() : null;
            if (subjectId == null || subjectId.isEmpty()) {
                return ToolResult.failure("subjectId is required");
            }

            // Metadata is keyed by the dashboard ID, not the subject ID; it also drives condition
            // resolution and the field-type overrides applied later.
            SubjectResourceMetaInfo metaInfo = metaInfoRepository.getMetaInfo(dashboardId).orElse(null);
            if (metaInfo == null) {
                return ToolResult.failure("dashboard metadata is missing");
            }
            Object controlValuesRaw = args.get("controlValues");
            Map<String, Object> conditions = DashboardConditionResolver.resolve(
                    metaInfo, queryConditions, controlValuesRaw);
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryWidgetDataTool] resolved conditions, dashboardId={}, "
                            + "queryConditions={}, controlValues={}, resolvedConditions={}",
                    dashboardId, queryConditions, controlValuesRaw, conditions);

            // Every widget is calculated in this one run, and only afterwards is the output
            // filtered down to the chosen IDs.
            DashboardBIInfoHelper.ReportDataWithWidgets reportData = DashboardBIInfoHelper.calculateReportDataWithWidgets(
                    dashboardId, subjectId, conditions, userAuth);
            Map<String, BIResult> allWidgetResults = reportData.getResults();
            Map<String, WidgetBean> allWidgets = reportData.getWidgets();
            // May be null when the user info cannot supply a locale; the null is passed on to the
            // parser and formatters.
            Locale userLocale = resolveLocale(userAuth);
            // Insertion order is kept: requested widgets come first, then condition-control
            // widgets, then the top-N fallback. A null value marks a requested widget that
            // produced no data.
            Map<String, ChartRowDataBean> result = new LinkedHashMap<String, ChartRowDataBean>();
            for (String widgetId : highlightWidgetIds) {
                putWidgetData(result, allWidgetResults, allWidgets, widgetId, userLocale, metaInfo);
            }
            // The fallback walks the keys of `allWidgetResults`, so the extra widgets are only
            // added when a result map exists.
            if (allWidgetResults != null) {
                addFilteredWidgetDatas(result, allWidgetResults, allWidgets, dashboardId, conditions, userLocale, metaInfo);
            }

            // The fetched count covers every non-null entry, including extra `#chartN` entries and
            // added widgets, so it can exceed the requested count.
            FineLoggerFactory.getLogger().info(
                    "[DashboardQueryWidgetDataTool] done, dashboardId={}, requested={}, fetched={}",
                    dashboardId, highlightWidgetIds.size(),
                    result.values().stream().filter(v -> v != null).count());

            Map<String, Object> structuredResult = new LinkedHashMap<String, Object>();
            structuredResult.put("widgetData", result);
            structuredResult.put("resolvedConditions", conditions);
            // The data travels in the structured payload; the text content is only a fixed
            // acknowledgement.
            return ToolResult.success(structuredResult, Collections.singletonList(ToolContent.text("ok")));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[DashboardQueryWidgetDataTool] failed, dashboardId={}", stringArg(request.getArguments(), "dashboardId"), e);
            // Any exception, including one from argument parsing, becomes a failure result
            // carrying the exception message.
            return ToolResult.failure(e.getMessage());
        }
    }

    /**
     * Adds widgets linked to the resolved conditions. A throwaway DTO carries only the dashboard
     * ID and the conditions because `getConditionControlWidgetIds` takes that DTO.
     */
    private void addFilteredWidgetDatas(
            Map<String, ChartRowDataBean> result,
            Map<String, BIResult> allWidgetResults,
            Map<String, WidgetBean> allWidgets,
            String dashboardId,
            Map<String, Object> conditions,
            Locale locale,
            SubjectResourceMetaInfo metaInfo) {
        RetrievalPubDashboardResultDTO resultDTO = new RetrievalPubDashboardResultDTO();
        resultDTO.setReportId(dashboardId);
        resultDTO.setConditions(conditions);
        Set<String> conditionControlWidgetIds = DashboardBIInfoHelper.getConditionControlWidgetIds(resultDTO);

        // Snapshot of the entry count. For example, if requested A and B give size 2 and condition
        // widget C adds one entry, the size becomes 3 and the top-N fallback is skipped.
        int before = result.size();
        // A widget already in the map is returned as it is by `putWidgetData`, so it is neither
        // converted again nor removed.
        for (String widgetId : conditionControlWidgetIds) {
            // A new condition widget without data leaves no null placeholder, as in the fallback.
            if (putWidgetData(result, allWidgetResults, allWidgets, widgetId, locale, metaInfo).isEmpty()) {
                result.remove(widgetId);
            }
        }

        // The fallback runs only when no condition-control widget added any entry.
        if (result.size() == before) {
            addTopNWidgetDatas(result, allWidgetResults, allWidgets, locale, metaInfo);
        }
    }

    /**
     * Walks widgets in the key order of `allWidgetResults` and keeps at most ten that were not
     * already present and have at least one non-empty row list.
     */
    private void addTopNWidgetDatas(
            Map<String, ChartRowDataBean> result,
            Map<String, BIResult> allWidgetResults,
            Map<String, WidgetBean> allWidgets,
            Locale locale,
            SubjectResourceMetaInfo metaInfo) {
        int added = 0;
        for (String widgetId : allWidgetResults.keySet()) {
            // Only widgets that kept their rows count toward the cap of ten; widgets that are
            // skipped or removed do not.
            if (added >= 10) {
                return;
            }
            // Skips requested and condition widgets, including those held only as null
            // placeholders.
            if (result.containsKey(widgetId)) {
                continue;
            }

            List<ChartRowDataBean> widgetDatas = putWidgetData(result, allWidgetResults, allWidgets, widgetId, locale, metaInfo);
            boolean hasRowData = widgetDatas.stream()
                    .anyMatch(data -> data != null && data.getRowData() != null && !data.getRowData().isEmpty());
            if (!hasRowData) {
                // Removes every key that `putWidgetData` just wrote. An empty conversion wrote one
                // null under the bare ID (size 0 gives one pass at index 0). Three chartless
                // results wrote the ID, `#chart2` and `#chart3`.
                for (int i = 0; i < Math.max(widgetDatas.size(), 1); i++) {
                    result.remove(buildChartId(widgetId, i));
                }
                continue;
            }
            added++;
        }
    }

    /**
     * Writes a widget's converted charts into `result` and returns them; callers use the returned
     * list to decide whether to keep or remove those entries.
     */
    private List<ChartRowDataBean> putWidgetData(
            Map<String, ChartRowDataBean> result,
            Map<String, BIResult> allWidgetResults,
            Map<String, WidgetBean> allWidgets,
            String widgetId,
            Locale locale,
            SubjectResourceMetaInfo metaInfo) {
        // An existing entry is returned wrapped in a single-element list, possibly holding null.
        // Duplicate IDs therefore do not convert the same widget twice.
        if (result.containsKey(widgetId)) {
            return Collections.singletonList(result.get(widgetId));
        }
        BIResult biResult = allWidgetResults == null ? null : allWidgetResults.get(widgetId);
        WidgetBean widget = allWidgets == null ? null : allWidgets.get(widgetId);
        // A widget with no computed result yields an empty list; the `WidgetBean` may be null and
        // is then only used for table column formats.
        List<ChartRowDataBean> widgetDatas = biResult != null ? convert(biResult, widget, locale, metaInfo, widgetId)
                : Collections.<ChartRowDataBean>emptyList();
        if (widgetDatas.isEmpty()) {
            // A null placeholder records that the widget was looked up but produced nothing.
            result.put(widgetId, null);
            return Collections.emptyList();
        }

        // The first chart takes the bare widget ID and later charts take suffixed IDs, so a
        // single-chart widget keeps its plain key.
        for (int i = 0; i < widgetDatas.size(); i++) {
            result.put(buildChartId(widgetId, i), widgetDatas.get(i));
        }
        return widgetDatas;
    }

    /**
     * Index 0 returns the ID unchanged; index 2 of "w1" gives "w1#chart3", because the suffix
     * numbers charts from one.
     */
    private String buildChartId(String widgetId, int index) {
        if (index == 0) {
            return widgetId;
        }
        return widgetId + "#chart" + (index + 1);
    }
    /**
     * Rewrites metric display text to raw values in the result itself before parsing, so parsed
     * rows carry unformatted numbers. Any parse error is logged and gives an empty list, which
     * leads to a null placeholder.
     */
    private List<ChartRowDataBean> convert(BIResult result, WidgetBean widget, Locale locale, SubjectResourceMetaInfo metaInfo, String widgetId) {
        try {
            DashboardRawValueHelper.replaceMetricFormatTextWithRaw(result, metaInfo, widgetId);
            // One result can parse into several chart data objects. Nulls are dropped both before
            // and after row conversion, and then field types are overridden from the metadata.
            return CollectionUtils.ensureNotNull(biResultParserResolver.parseAll(result, null, locale)).stream()
                    .filter(chatResultData -> chatResultData != null)
                    .map(chatResultData -> toRowData(result, widget, chatResultData, locale))
                    .filter(rowData -> rowData != null)
                    .peek(rowData -> applyFieldTypesFromMeta(rowData, metaInfo, widgetId))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardQueryWidgetDataTool] BIResult parse failed", e);
            return Collections.emptyList();
        }
    }

    /**
     * Table-like results keep the parser's values, while other charts go through the conclusion
     * formatter. The paging flags from the `BIResult` are then copied onto the row bean.
     */
    private ChartRowDataBean toRowData(BIResult result, WidgetBean widget, ChatResultData chatResultData, Locale locale) {
        boolean tableWidget = isTableResult(result);
        ChartDataBean chartDataBean = chatResultData.toChartDataBean();
        if (!tableWidget) {
            chartDataBean = DashboardConclusionChartDataFormatter.format(result, chartDataBean, locale);
        }
        ChartRowDataBean rowData = ChartRowDataBean.fromChartDataBean(chartDataBean);
        if (rowData != null) {
            rowData.setTableWidget(tableWidget);
            // Column formats and the display headers they produce are set only when the widget
            // bean is a `TableWidgetBean`; other table results keep the parser's field names.
            if (tableWidget && widget instanceof TableWidgetBean) {
                List<String> displayHeaders = chartDataBean.getFieldNames();
                DashboardTableColumnFormats formats = DashboardTableColumnFormats.fromResolvedHeaders(
                        (TableWidgetBean) widget,
                        chartDataBean.getDIds(),
                        chartDataBean.getFieldIds(),
                        displayHeaders,
                        displayHeaders,
                        locale);
                rowData.setFieldNames(formats.displayHeaders());
                rowData.setColumnFormats(formats.toList());
            }
            // Duplicate field IDs get numbered suffixes so each column key stays distinct.
            rowData.setFieldIds(uniqueFieldIds(rowData.getFieldIds()));
            // These header-based types are provisional; `applyFieldTypesFromMeta` replaces them by
            // field name when the metadata knows the field.
            rowData.setFieldTypes(CollectionUtils.ensureNotNull(chatResultData.getHeaders()).stream()
                    .map(HeaderCell::getFieldType)
                    .map(this::normalizeFieldType)
                    .collect(Collectors.toList()));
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
     * Null or empty input is returned unchanged. Otherwise the nth repeat of an ID gets suffix n;
     * for example ["a","b","a","a"] becomes ["a","b","a_1","a_2"].
     */
    static List<String> uniqueFieldIds(List<String> fieldIds) {
        if (CollectionUtils.isEmpty(fieldIds)) {
            return fieldIds;
        }
        Map<String, Integer> seen = new HashMap<>();
        return IntStream.range(0, fieldIds.size())
                .mapToObj(index -> {
                    String fieldId = fieldIds.get(index);
                    int count = seen.getOrDefault(fieldId, 0);
                    seen.put(fieldId, count + 1);
                    return count == 0 ? fieldId : fieldId + "_" + count;
                })
                .collect(Collectors.toList());
    }

    /**
     * Null or empty defaults to "metric"; "Dimension" and "Metric" in any case map to lower case;
     * any other value passes through unchanged.
     */
    private String normalizeFieldType(String fieldType) {
        if (fieldType == null || fieldType.isEmpty()) {
            return "metric";
        }
        if ("Dimension".equalsIgnoreCase(fieldType)) {
            return "dimension";
        }
        if ("Metric".equalsIgnoreCase(fieldType)) {
            return "metric";
        }
        return fieldType;
    }

    /**
     * A type from the metadata, looked up by field name, wins. Otherwise the existing type at the
     * same index is kept after normalizing, or "metric" when there is none. The resulting list has
     * one entry per field name.
     */
    private void applyFieldTypesFromMeta(ChartRowDataBean widgetData, SubjectResourceMetaInfo metaInfo, String widgetId) {
        if (widgetData == null || widgetData.getFieldNames() == null) {
            return;
        }
        ChartWidgetMetaInfo chartWidgetMetaInfo = metaInfo.getChartWidgetInfos().stream()
                .filter(widget -> widgetId.equals(widget.getId()))
                .findFirst()
                .orElse(null);
        if (chartWidgetMetaInfo == null || chartWidgetMetaInfo.getFieldMetas() == null) {
            return;
        }
        // When a field name repeats, the first entry wins; every type other than `DIMENSION` is
        // reported as "metric".
        Map<String, String> typeByName = chartWidgetMetaInfo.getFieldMetas().stream()
                .filter(f -> f.getFieldName() != null && f.getFieldType() != null)
                .collect(Collectors.toMap(
                        FieldMetaInfo::getFieldName,
                        f -> FieldMetaInfo.FieldType.DIMENSION==f.getFieldType() ? "dimension" : "metric",
                        (a, b) -> a));
        List<String> fieldTypes = IntStream.range(0, widgetData.getFieldNames().size())
                .mapToObj(index -> typeByName.getOrDefault(
                        widgetData.getFieldNames().get(index),
                        getFieldType(widgetData, index)))
                .collect(Collectors.toList());
        widgetData.setFieldTypes(fieldTypes);
    }

    /**
     * Covers header type lists shorter than the field names: a missing index defaults to "metric".
     */
    private String getFieldType(ChartRowDataBean widgetData, int index) {
        return widgetData.getFieldTypes() != null && index < widgetData.getFieldTypes().size()
                ? normalizeFieldType(widgetData.getFieldTypes().get(index))
                : "metric";
    }

    /**
     * A failure here is logged and gives null, so a locale problem does not stop the call.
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
     * A null context, agent context or session all lead to the `McpUserContext` fallback, which
     * may itself return null.
     */
    private UserAuthority resolveUserAuthority(SkillContext context) {
        AgentSession session = context != null && context.getAgentContext() != null
                ? context.getAgentContext().getSession()
                : null;
        return session != null ? session.getUserAuthority() : McpUserContext.get();
    }

    private List<String> listStringArg(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        return listStringValue(v);
    }

    /**
     * Each element is converted with `String.valueOf(Object)`, so a null element becomes the text
     * "null".
     */
    private List<String> listStringValue(Object v) {
        if (v instanceof List) {
            return ((List<?>) v).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private String stringArg(Map<String, Object> args, String key) {
        Object v = args == null ? null : args.get(key);
        return v != null ? String.valueOf(v) : null;
    }

    /**
     * Builds a JSON-Schema style object map; only `dashboardId` and `highlightWidgetIds` are
     * listed as required.
     */
    private Map<String, Object> inputSchema() {
        Map<String, Object> schema = new LinkedHashMap<String, Object>();
        schema.put("type", "object");
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("dashboardId", prop("string", "Dashboard entry ID"));
        props.put("highlightWidgetIds", prop("array",
                "Algorithm-hit widget IDs needed for the current answer; prefer one batched call over repeated single-widget calls"));
        props.put("conditions", prop("array", "Parsed query conditions from Python condition parser"));
        props.put("subjectId", prop("string", "Subject ID (optional, skips internal lookup if provided)"));
        props.put("controlValues", prop("array",
                "Real-time dashboard control values from frontend runtime"));
        schema.put("properties", props);
        schema.put("required", Arrays.asList("dashboardId", "highlightWidgetIds"));
        return schema;
    }

    /**
     * Builds one schema property entry holding just a type and a description.
     */
    private Map<String, Object> prop(String type, String description) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("type", type);
        p.put("description", description);
        return p;
    }
}
