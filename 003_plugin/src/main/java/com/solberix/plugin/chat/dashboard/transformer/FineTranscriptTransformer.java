/*
 * Turns dashboard metadata and widget beans into transcripts: tables of field names, field types
 * and row values, plus text, tab and filter entries. transformReport first builds a map from
 * widget id to ChartDataBean. It fills that map by rewriting the calculating widgets' controller
 * values from the given conditions, running those widgets through the executor adapter, and adding
 * selected-value widgets. The chart and filter builders then look up that map by id.
 * transformChartWidgets instead runs each given bean directly, pages table widgets further, and
 * parses the result. Both paths turn column-major data into row lists.
 */
package com.solberix.plugin.chat.dashboard.transformer;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.AbstractWidgetBean;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetQueryInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.bean.task.report.WidgetBeanCollection;
import com.solberix.plugin.chat.dashboard.bi.helper.ControlWidgetSelectedValueExtractor;
import com.solberix.plugin.chat.dashboard.connector.transcript.ChartWidgetTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.DashboardTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.FieldTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.TabWidgetTranscript;
import com.solberix.plugin.chat.dashboard.connector.transcript.TextWidgetTranscript;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TabWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TextWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.chat.dashboard.util.QueryConditionToControllerValueParser;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineTranscriptTransformer implements TranscriptTransformer {

    /**
     * Both collaborators are resolved from ConversationContext when the instance is created. They
     * are called from parallel streams in both chart paths, so several widgets use them at once.
     */
    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    /**
     * Widget data is computed first because chart transcripts and filter conditions both read
     * widgetId2ChartData; text and tab transcripts come from metadata alone. Each metadata list is
     * mapped in order, so every output list keeps the order of its metadata list.
     */
    @Override
    public DashboardTranscript transformReport(SubjectResourceMetaInfo subjectResourceMetaInfo,
                                               List<QueryCondition> conditions,
                                               WidgetBeanCollection widgetBeanCollection,
                                               UserAuthority userAuthority) {
        Map<String, ChartDataBean> widgetId2ChartData = getWidgetId2ChartData(widgetBeanCollection,
                conditions,
                userAuthority);
        List<TextWidgetMetaInfo> textWidgetInfos = subjectResourceMetaInfo.getTextWidgetInfos();
        List<TextWidgetTranscript> textWidgetTranscripts = textWidgetInfos.stream()
                .map(FineTranscriptTransformer::getTextWidgetTranscript)
                .collect(Collectors.toList());

        List<ChartWidgetMetaInfo> chartWidgetInfos = subjectResourceMetaInfo.getChartWidgetInfos();
        List<ChartWidgetTranscript> chartWidgetTranscripts = chartWidgetInfos.stream()
                .map(chartWidgetInfo -> buildChartWidgetTranscript(chartWidgetInfo, widgetId2ChartData))
                .collect(Collectors.toList());

        List<TabWidgetMetaInfo> tabWidgetInfos = subjectResourceMetaInfo.getTabWidgetInfos();
        List<TabWidgetTranscript> tabWidgetTranscripts = tabWidgetInfos.stream()
                .map(FineTranscriptTransformer::buildTabWidgetTranscript)
                .collect(Collectors.toList());

        List<FilterWidgetMetaInfo> filterInfos = subjectResourceMetaInfo.getFilterInfos();
        // Selected-value widgets are stored in the map under their wid, so a filter whose id
        // matches one of them gets that widget's selected values here.
        List<QueryCondition> queryConditions = getQueryConditions(filterInfos, widgetId2ChartData);

        DashboardTranscript dashboardTranscript = new DashboardTranscript();
        dashboardTranscript.setTextWidgetInfos(textWidgetTranscripts);
        dashboardTranscript.setChartWidgetInfos(chartWidgetTranscripts);
        dashboardTranscript.setTabWidgetInfos(tabWidgetTranscripts);
        dashboardTranscript.setFilterInfos(queryConditions);
        return dashboardTranscript;
    }

    /**
     * Produces one QueryCondition per filter, in filter order, with HTML tags removed from the
     * name. When the map has data for the filter id, each inner list of fieldData is joined with
     * "-" into one string. For example, fieldData [["2023","2024"]] becomes ["2023-2024"], stored
     * as the range value for a range filter and as the normal value otherwise. Null fieldData
     * gives an empty list. With no map entry, neither value is set.
     */
    @NotNull
    private static List<QueryCondition> getQueryConditions(List<FilterWidgetMetaInfo> filterInfos,
                                                           Map<String, ChartDataBean> widgetId2ChartData) {
        return filterInfos.stream()
                .map(filter -> {
                    QueryCondition queryCondition = new QueryCondition();
                    queryCondition.setConditionName(DashboardBIInfoHelper.removeHtmlTags(filter.getName()));
                    queryCondition.setRange(filter.isRange());
                    ChartDataBean chartDataBean = widgetId2ChartData.get(filter.getId());
                    if (chartDataBean != null) {
                        List<String> values = ListUtils.emptyIfNull(chartDataBean.getFieldData()).stream()
                                .map(strList -> StringUtils.join(strList, "-"))
                                .collect(Collectors.toList());
                        if (filter.isRange()) {
                            queryCondition.setRangeValue(values);
                        } else {
                            queryCondition.setNormalValue(values);
                        }
                    }
                    return queryCondition;
                }).collect(Collectors.toList());
    }

    /**
     * Indexes the metadata by id, then handles each bean in a parallel stream: fetch the preview,
     * page table widgets, parse into ChatResultData, and build a FieldTranscript. Collectors.toMap
     * throws IllegalStateException if two metadata entries share an id. A bean with no matching
     * metadata still yields a transcript, with only field details set. The ordered collect keeps
     * the order of widgetBeans. A FineEngineException is logged and becomes null, and the filter
     * drops it; other exceptions leave the stream and end the call.
     */
    @Override
    public List<ChartWidgetTranscript> transformChartWidgets(List<ChartWidgetMetaInfo> chartWidgetMetaInfos,
                                                             List<WidgetBean> widgetBeans,
                                                             UserAuthority userAuthority) {
        Map<String, ChartWidgetMetaInfo> metaInfoMap = chartWidgetMetaInfos.stream()
                .collect(Collectors.toMap(
                        WidgetMetaInfo::getId,
                        Function.identity()
                ));
        return widgetBeans.parallelStream()
                .map(widgetBean -> {
                    try {
                        ChartWidgetMetaInfo chartWidgetMetaInfo = metaInfoMap.get(widgetBean.getWid());
                        ChartWidgetTranscript chartWidgetTranscript = new ChartWidgetTranscript();
                        BIResult previewResult = executorServiceAdapter.getPreviewResult(widgetBean,
                                userAuthority,
                                new Parameters());
                        // Only table widgets are fetched again with paging, and the paged result
                        // fully replaces the first one before parsing.
                        if (widgetBean instanceof TableWidgetBean) {
                            previewResult = updatePreviewResultWithTurnPage((TableWidgetBean) widgetBean, previewResult, userAuthority);
                        }
                        ChatResultData parse = biResultParserResolver.parse(previewResult, widgetBean);
                        if (chartWidgetMetaInfo != null) {
                            chartWidgetTranscript.setId(chartWidgetMetaInfo.getId());
                            chartWidgetTranscript.setName(chartWidgetMetaInfo.getName());
                            chartWidgetTranscript.setChartType(chartWidgetMetaInfo.getChartType());
                            chartWidgetTranscript.setComment(chartWidgetMetaInfo.getComment());
                        }
                        // 提取字段类型映射，是维度还是指标
                        Map<String, String> dimensionFieldTypeMap = getDimensionFieldTypeMap(widgetBean);
                        // A header whose dId is in the map takes the mapped type; otherwise the
                        // header keeps its own field type.
                        FieldTranscript fieldTranscript = buildFieldTranscriptByChatResult(parse, dimensionFieldTypeMap);
                        chartWidgetTranscript.setFieldDetails(fieldTranscript);
                        return chartWidgetTranscript;
                    } catch (FineEngineException e) {
                        FineLoggerFactory.getLogger().error(e, "get widget data error, widget: {}", widgetBean.getWid());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

    }

    /**
     * Sets the bean's page to the X-axis value from the comment below and fetches xPage - 1 times,
     * then sets it to the Y-axis value and fetches yPage - 1 times, keeping only the last result.
     * For example, xPage 3 and yPage 1 give two fetches with page 2 and none with page 4. If both
     * counts are 1 or less, the passed result comes back unchanged. The bean is left with page 4
     * either way. Any exception, FineEngineException included, is wrapped in a RuntimeException,
     * which the caller's FineEngineException catch does not take.
     */
    private BIResult updatePreviewResultWithTurnPage(TableWidgetBean widgetBean, BIResult previewResult, UserAuthority userAuthority) {
        try {
            int xPage = widgetBean.getxPage();
            int yPage = widgetBean.getyPage();
            // X轴翻页 page = 2，共 xPage - 1 次
            widgetBean.setPage(2);
            for (int i = 1; i < xPage; i++) {
                previewResult = executorServiceAdapter.getPreviewResult(widgetBean,
                        userAuthority,
                        new Parameters());
            }
            // Y轴翻页 page = 4，共 yPage - 1 次
            widgetBean.setPage(4);
            for (int i = 1; i < yPage; i++) {
                previewResult = executorServiceAdapter.getPreviewResult(widgetBean,
                        userAuthority,
                        new Parameters());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to update preview result with turn page, widget: " + widgetBean.getWid(), e);
        }

        return previewResult;
    }

    /**
     * The headers give one name and one type per column. Items are column-major: items.get(col)
     * holds one column. The method transposes them into rows: headers [region, sales] with items
     * [[N,S],[10,20]] give rows [[N,10],[S,20]]. Items needs at least headerCount columns, each at
     * least as long as the first, or get throws IndexOutOfBoundsException.
     */
    @NotNull
    private FieldTranscript buildFieldTranscriptByChatResult(ChatResultData parse,
                                                             Map<String, String> dimensionFieldTypeMap) {
        FieldTranscript fieldTranscript = new FieldTranscript();
        List<String> fieldNames = new ArrayList<>();
        List<String> fieldTypes = new ArrayList<>();
        int headerCount = parse.getHeaders().size();
        IntStream.range(0, headerCount).forEach(i -> {
            HeaderCell headerCell = parse.getHeaders().get(i);
            fieldNames.add(headerCell.getText());
            fieldTypes.add(dimensionFieldTypeMap.getOrDefault(headerCell.getDId(), headerCell.getFieldType()));
        });
        fieldTranscript.setFieldNames(fieldNames);
        fieldTranscript.setFieldTypes(fieldTypes);
        // build row data
        // 遍历第一个字段即可得知总行数
        int rowCount = parse.getItems().isEmpty() ? 0 : parse.getItems().get(0).size();
        List<List<Object>> rowData = IntStream.range(0, rowCount)
                .mapToObj(row -> IntStream.range(0, headerCount)
                        .mapToObj(col -> parse.getItems().get(col).get(row))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
        fieldTranscript.setRowData(rowData);
        return fieldTranscript;
    }

    /**
     * For table widgets, maps each dimension id to the name DIMENSION, DATE or METRIC by its kind.
     * Any other bean gets an empty map, so its headers keep their own types. The three checks run
     * in order, so a dimension that passes more than one takes the last match: number over date
     * over string.
     */
    @NotNull
    private Map<String, String> getDimensionFieldTypeMap(WidgetBean widgetBean) {
        Map<String, String> dimensionFieldTypeMap = new HashMap<>();
        if (widgetBean instanceof TableWidgetBean) {
            // 提取字段类型映射，是维度还是指标
            TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
            tableWidgetBean.getDimensions().forEach((did, dim) -> {
                if (DimensionAndTargetHelper.isStringDimension(dim)) {
                    dimensionFieldTypeMap.put(did, FieldMetaInfo.FieldType.DIMENSION.name());
                }
                if (DimensionAndTargetHelper.isDateDimension(dim)) {
                    dimensionFieldTypeMap.put(did, FieldMetaInfo.FieldType.DATE.name());
                }
                if (DimensionAndTargetHelper.isNumberDimension(dim)) {
                    dimensionFieldTypeMap.put(did, FieldMetaInfo.FieldType.METRIC.name());
                }
            });
        }
        return dimensionFieldTypeMap;
    }

    /**
     * Builds one transcript TabInfo per metadata tab, in order, carrying the tab name and its
     * associated widget id list, then wraps them with the tab widget's id and name.
     */
    @NotNull
    private static TabWidgetTranscript buildTabWidgetTranscript(TabWidgetMetaInfo tabWidgetInfo) {
        List<TabWidgetMetaInfo.TabInfo> tabInfoList = tabWidgetInfo.getTabInfoList();
        List<TabWidgetTranscript.TabInfo> tabScriptList = new ArrayList<>();
        for (TabWidgetMetaInfo.TabInfo tabMetaInfo : tabInfoList) {
            List<String> associatedWidgetIdList = tabMetaInfo.getAssociatedWidgetIdList();
            String tabName = tabMetaInfo.getTabName();
            TabWidgetTranscript.TabInfo tabInfo = new TabWidgetTranscript.TabInfo();
            tabInfo.setTabName(tabName);
            tabInfo.setAssociatedWidgetIdList(associatedWidgetIdList);
            tabScriptList.add(tabInfo);
        }
        TabWidgetTranscript tabWidgetTranscript = new TabWidgetTranscript();
        tabWidgetTranscript.setId(tabWidgetInfo.getId());
        tabWidgetTranscript.setName(tabWidgetInfo.getName());
        tabWidgetTranscript.setTabInfoList(tabScriptList);
        return tabWidgetTranscript;
    }

    /**
     * Copies id, name and text from the metadata; text widgets need no data lookup.
     */
    @NotNull
    private static TextWidgetTranscript getTextWidgetTranscript(TextWidgetMetaInfo textWidgetInfo) {
        TextWidgetTranscript transcript = new TextWidgetTranscript();
        transcript.setId(textWidgetInfo.getId());
        transcript.setName(textWidgetInfo.getName());
        transcript.setText(textWidgetInfo.getText());
        return transcript;
    }

    /**
     * Copies the metadata fields, then adds field details only when the map holds data for this
     * id; otherwise fieldDetails stays unset. The type map is keyed by field name, and a later
     * duplicate replaces an earlier one, so two fields with the same name both take the last one's
     * type.
     */
    @NotNull
    private static ChartWidgetTranscript buildChartWidgetTranscript(ChartWidgetMetaInfo chartWidgetInfo,
                                                                    Map<String, ChartDataBean> widgetId2ChartData) {
        ChartWidgetTranscript transcript = new ChartWidgetTranscript();
        transcript.setId(chartWidgetInfo.getId());
        transcript.setName(chartWidgetInfo.getName());
        transcript.setChartType(chartWidgetInfo.getChartType());
        transcript.setComment(chartWidgetInfo.getComment());
        ChartDataBean chartDataBean = widgetId2ChartData.get(chartWidgetInfo.getId());
        Map<String, FieldMetaInfo.FieldType> fieldTypeMap = chartWidgetInfo.getFieldMetas().stream()
                .collect(Collectors.toMap(
                        FieldMetaInfo::getFieldName,
                        FieldMetaInfo::getFieldType,
                        (existing, replacement) -> replacement
                ));
        if (chartDataBean != null) {
            FieldTranscript fieldTranscript = buildFieldTranscriptByChartData(chartDataBean, fieldTypeMap);
            transcript.setFieldDetails(fieldTranscript);
        }
        return transcript;
    }

    /**
     * The column count comes from fieldIds, and fieldNames and fieldData are indexed by it, so
     * both need at least that many entries. A name missing from fieldTypeMap defaults to
     * DIMENSION. Column-major fieldData is transposed into rows: [[a,b],[1,2]] gives
     * [[a,1],[b,2]]. The row count is taken from the first column.
     */
    @NotNull
    private static FieldTranscript buildFieldTranscriptByChartData(ChartDataBean chartDataBean,
                                                                   Map<String, FieldMetaInfo.FieldType> fieldTypeMap) {
        FieldTranscript fieldTranscript = new FieldTranscript();
        List<String> fieldNames = new ArrayList<>();
        List<String> fieldTypes = new ArrayList<>();
        IntStream.range(0, chartDataBean.getFieldIds().size()).forEach(i -> {
            String fieldName = chartDataBean.getFieldNames().get(i);
            fieldNames.add(fieldName);
            fieldTypes.add(fieldTypeMap.getOrDefault(fieldName, FieldMetaInfo.FieldType.DIMENSION).name());
        });
        fieldTranscript.setFieldNames(fieldNames);
        fieldTranscript.setFieldTypes(fieldTypes);
        // build row data
        // 遍历第一个字段即可得知总行数
        int rowCount = chartDataBean.getFieldData().isEmpty() ? 0 : chartDataBean.getFieldData().get(0).size();
        List<List<Object>> rowData = IntStream.range(0, rowCount)
                .mapToObj(row -> IntStream.range(0, chartDataBean.getFieldIds().size())
                        .mapToObj(fieldIndex -> chartDataBean.getFieldData().get(fieldIndex).get(row))
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
        fieldTranscript.setRowData(rowData);
        return fieldTranscript;
    }

    /**
     * Takes the first non-null widgetIdValueMap found among the calculating table widgets as the
     * base, or a new empty HashMap if none has one. The parser applies the conditions to that
     * base, and its parsed result is set on the query info of every calculating table widget,
     * including those that had null. This must happen before putCalculatedWidget so the widgets
     * compute with the new controller values. Selected-value entries are added afterwards and
     * replace any calculated entry with the same wid.
     */
    @NotNull
    private Map<String, ChartDataBean> getWidgetId2ChartData(WidgetBeanCollection widgetBeanCollection,
                                                             List<QueryCondition> conditions,
                                                             UserAuthority userAuthority) {
        Map<String, ChartDataBean> widgetId2ChartData = new HashMap<>();
        // calculating widget
        List<WidgetBean> calculatingWidgetBeans = widgetBeanCollection.getCalculatingWidgetBeans();
        // 修改 widget queryInfo
        Map<String, WidgetBean> widgetIdValueMap = (Map) calculatingWidgetBeans.stream()
                .filter(w -> w instanceof TableWidgetBean)
                .map(w -> (TableWidgetBean) w)
                .map(AbstractWidgetBean::getQueryInfo)
                .map(WidgetQueryInfoBean::getWidgetIdValueMap)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(new HashMap<>());
        QueryConditionToControllerValueParser parser = new QueryConditionToControllerValueParser(widgetIdValueMap);
        parser.parse(conditions);
        calculatingWidgetBeans.stream()
                .filter(w -> w instanceof TableWidgetBean)
                .map(w -> (TableWidgetBean) w)
                .map(AbstractWidgetBean::getQueryInfo)
                .forEach(queryInfo -> queryInfo.setWidgetIdValueMap(parser.getParsedResult()));

        putCalculatedWidget(userAuthority, calculatingWidgetBeans, widgetId2ChartData);
        // selected value widget
        putSelectedValuesWidget(widgetBeanCollection, widgetId2ChartData);
        return widgetId2ChartData;
    }

    /**
     * Runs every calculating widget in parallel and stores its parsed ChartDataBean under the
     * widget's wid. HashMap does not synchronize its own access, hence the lock on the shared map.
     * If a widget throws, the error is logged and the widget is left out of the map. Its chart
     * transcript then has no field details, and a filter on it gets no values.
     */
    private void putCalculatedWidget(UserAuthority userAuthority,
                                     List<WidgetBean> calculatingWidgetBeans,
                                     Map<String, ChartDataBean> widgetId2ChartData) {
        // get data image
        calculatingWidgetBeans.parallelStream()
                .forEach(widgetBean -> {
                    try {
                        BIResult previewResult = executorServiceAdapter.getPreviewResult(widgetBean,
                                userAuthority,
                                new Parameters());
                        ChatResultData chatResultData = biResultParserResolver.parse(previewResult, widgetBean);
                        ChartDataBean chartDataBean = chatResultData.toChartDataBean();
                        // 并行写入，需同步
                        synchronized (widgetId2ChartData) {
                            widgetId2ChartData.put(widgetBean.getWid(), chartDataBean);
                        }
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("get widget data error, widget: " + widgetBean.getWid(), e);
                    }
                });
    }

    /**
     * For each selected-value table widget, builds a ChartDataBean whose fields are the widget's
     * dimensions (ids and names) and whose fieldData is a single column of the extracted selected
     * values. The extractor also visits non-table beans, but nothing is stored for them. This runs
     * sequentially after the parallel step, so the map is written without a lock here.
     */
    private static void putSelectedValuesWidget(WidgetBeanCollection widgetBeanCollection,
                                                Map<String, ChartDataBean> widgetId2ChartData) {
        List<WidgetBean> selectedValueWidgetBeans = widgetBeanCollection.getSelectedValueWidgetBeans();
        for (WidgetBean selectedValueWidgetBean : selectedValueWidgetBeans) {
            List<String> valueList = selectedValueWidgetBean.accept(new ControlWidgetSelectedValueExtractor());
            if (selectedValueWidgetBean instanceof TableWidgetBean) {
                Map<String, WidgetDimensionBean> dimensions = ((TableWidgetBean) selectedValueWidgetBean).getDimensions();
                // The header cells only serve to derive fieldIds, fieldNames and dIds in the
                // dimension map's iteration order; fieldIds and dIds both hold the dimension ids.
                List<HeaderCell> headerCells = dimensions.entrySet().stream().map(entry -> HeaderCell.builder().dId(entry.getKey()).fieldId(entry.getValue().getFieldId()).text(entry.getValue().getName()).build()).collect(Collectors.toList());
                ChartDataBean chartDataBean = new ChartDataBean();
                chartDataBean.setFieldIds(headerCells.stream().map(HeaderCell::getDId).collect(Collectors.toList()));
                chartDataBean.setFieldNames(headerCells.stream().map(HeaderCell::getText).collect(Collectors.toList()));
                chartDataBean.setDIds(headerCells.stream().map(HeaderCell::getDId).collect(Collectors.toList()));
                List<Object> values = valueList.stream().map(s -> (Object) s).collect(Collectors.toList());
                List<List<Object>> fieldData = new ArrayList<>();
                fieldData.add(values);
                chartDataBean.setFieldData(fieldData);
                widgetId2ChartData.put(selectedValueWidgetBean.getWid(), chartDataBean);
            }
        }
    }
}
