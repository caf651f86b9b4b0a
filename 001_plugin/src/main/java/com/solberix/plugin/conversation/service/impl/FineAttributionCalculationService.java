/*
 * Builds attribution tables for the metric shown in one conversation round. It loads the session,
 * its focused subject and the round, then takes the round's first widget, first intention and a
 * preview result. From these it builds two explain requests that differ only in their top or
 * bottom limit. Each request gets analysis field combinations from a selector bean, explain
 * settings, extra sources, and click baselines read from the first row of the preview chart. Both
 * requests run inside one edit-session event. Their rows become fluctuation contributions, with
 * previous and current values fetched by extra previews, or in-group proportions. The rows are
 * then grouped by field ids into sorted desc and asc tables that share one header list.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.explain.WidgetExplainRequestBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainExtraSourceBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingItemBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.link.ClickValue;
import com.solberix.dashboard.api.bean.widget.link.ClickValueItem;
import com.solberix.dashboard.api.bean.widget.query.MeasureTableBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.chart.style.FieldType;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainFullResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResult;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItem;
import com.solberix.dashboard.impl.widget.parser.explain.result.WidgetTopExplainResultItemRow;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.conversation.attribution.AnalysisFieldCombinationsSelector;
import com.solberix.plugin.conversation.attribution.FieldCombination;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCBeanCombination;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTableDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.exception.session.AIHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.base.DataType;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationStringHelper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-request state. The only fields are collaborator beans taken from the conversation
 * context when the instance is built, so every call works only on its arguments and on the session
 * it loads.
 */
@AutoBind
public class FineAttributionCalculationService implements AttributionCalculationService {
    /**
     * The sign of a limit chooses the ranking end in buildExplainSetting. 20 becomes a top-20
     * item, and -20 becomes a bottom item with a count of 20.
     */
    private static final int TOP_N_LIMIT_COUNT = 20;
    public static final int BOTTOM_N_LIMIT_COUNT = -20;
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);

    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    /**
     * A DC-keyed pair of selector beans. selectAnalysisFields picks one by whether the focused
     * subject is a DC subject.
     */
    private final DCBeanCombination<AnalysisFieldCombinationsSelector> analysisFieldCombinationsSelectorBeans = ConversationContext.getDCBeanCombination(AnalysisFieldCombinationsSelector.class);

    /**
     * Fails with AISessionNotFocusSubjectException when the session or its focused subject is
     * missing, and with a plain RuntimeException when no round matches queryId. Only index 0 of
     * the round's widget and intention lists is used, so an empty list throws
     * IndexOutOfBoundsException. The attribution type is checked before any query runs, so an
     * unsupported intention costs nothing.
     */
    @Override
    public AttributionSortedTablesDTO getAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));

        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(0);
        Intention intention = historyRound.getIntentionList().get(0);
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        if (attributionType == null) {
            throw new RuntimeException("Not support attribution type in intention");
        }
        // The model id depends on both the subject and the round. It scopes the main metric
        // lookup, the field selection and the field id prefixes used further down.
        String modelId = AttributionResultHelper.getModelId(subjectSessionInfo, historyRound);

        Optional<BIResult> lastPreviewResultOptional = conversationSession.getLastPreviewResult();
        // The session's cached last preview is preferred. Only when it is absent is the query
        // rerun, and the last result of that run is taken. An empty run yields null, and
        // buildClickMetric then rejects null because it is not a VanChart.
        BIResult biPreviewResult = lastPreviewResultOptional.orElseGet(() -> {
            List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
            return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
        });

        // Binds the later calculation event to this session's edit key and edit session id, so
        // both explain runs see the same edit state.
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority, subjectSessionInfo.getSubjectId(), conversationSession.getEditSession().getEditKeyId(), conversationSession.getEditSession().getEditSessionId()
        );

        // The main metric comes from the intention's first calculation. It is translated under
        // modelId before the selector uses it.
        String mainMetricId = getMainMetricId(intention, modelId, subjectSessionInfo);
        boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
        // This flag decides which of the two requests asks for the top of the explain ranking and
        // which asks for the bottom. Only fluctuation analysis can clear it.
        boolean isDescTables = isIsDescTables(isFluctuation, biPreviewResult);

        // 生成前20条归因分析结果
        AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult = new AtomicReference<>();
        // With a non-negative fluctuation the first request asks for the top 20 (topN = 20) and
        // its rows fill the desc tables. With a negative fluctuation topN becomes -20, so the desc
        // tables are fed from the bottom 20 of the ranking instead.
        int topN = isDescTables ? TOP_N_LIMIT_COUNT : BOTTOM_N_LIMIT_COUNT;
        MetricAttributionBean
                top20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, conversationSession, intention, biPreviewResult, topN, userAuthority, isFluctuation, false);

        // 生成后20条归因分析结果
        AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult = new AtomicReference<>();
        int bottomN = isDescTables ? BOTTOM_N_LIMIT_COUNT : TOP_N_LIMIT_COUNT;
        // The last argument is false: the selector is asked for plain, not combined, field
        // combinations. The combined variant of this method passes true.
        MetricAttributionBean
                bottom20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, conversationSession, intention, biPreviewResult, bottomN, userAuthority, isFluctuation, false);

        // Both calculations run in one edit-session event, top first. The lambda cannot assign
        // outer locals, so each result travels out through its AtomicReference and is read after
        // the event returns.
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            top20AttributionResult.set(calculateAttribution(top20MetricAttributionBean, userAuthority, intention, conversationSession, attributionType));
            bottom20AttributionResult.set(calculateAttribution(bottom20MetricAttributionBean, userAuthority, intention, conversationSession, attributionType));
        }, sessionOpenInfo);
        return buildAttributionSortedTablesDTO(biPreviewResult, attributionType, top20AttributionResult, subjectSessionInfo, isFluctuation, bottom20AttributionResult);
    }

    /**
     * Follows the same path as getAttributionTables but passes true to the selector, which asks
     * for combined dimension combinations. Here the attribution type is checked after the main
     * metric id is resolved, so an intention with no calculation list fails on that check first.
     */
    @Override
    public AttributionSortedTablesDTO getCombinedDimensionAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));

        WidgetBean widgetBean = historyRound.getWidgetBeanList().get(0);
        Intention intention = historyRound.getIntentionList().get(0);
        String modelId = AttributionResultHelper.getModelId(subjectSessionInfo, historyRound);

        Optional<BIResult> lastPreviewResultOptional = conversationSession.getLastPreviewResult();
        BIResult biPreviewResult = lastPreviewResultOptional.orElseGet(() -> {
            List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
            return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
        });

        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority, subjectSessionInfo.getSubjectId(), conversationSession.getEditSession().getEditKeyId(), conversationSession.getEditSession().getEditSessionId()
        );

        String mainMetricId = getMainMetricId(intention, modelId, subjectSessionInfo);
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        if (attributionType == null) {
            throw new RuntimeException("Not support attribution type in intention");
        }

        boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
        boolean isDescTables = isIsDescTables(isFluctuation, biPreviewResult);

        // 生成前20条归因分析结果
        AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult = new AtomicReference<>();
        int topN = isDescTables ? TOP_N_LIMIT_COUNT : BOTTOM_N_LIMIT_COUNT;
        MetricAttributionBean
                top20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, conversationSession, intention, biPreviewResult, topN, userAuthority, isFluctuation, true);

        // 生成后20条归因分析结果
        AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult = new AtomicReference<>();
        int bottomN = isDescTables ? BOTTOM_N_LIMIT_COUNT : TOP_N_LIMIT_COUNT;
        MetricAttributionBean
                bottom20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, conversationSession, intention, biPreviewResult, bottomN, userAuthority, isFluctuation, true);

        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            top20AttributionResult.set(calculateAttribution(top20MetricAttributionBean, userAuthority, intention, conversationSession, attributionType));
            bottom20AttributionResult.set(calculateAttribution(bottom20MetricAttributionBean, userAuthority, intention, conversationSession, attributionType));
        }, sessionOpenInfo);
        return buildAttributionSortedTablesDTO(biPreviewResult, attributionType, top20AttributionResult, subjectSessionInfo, isFluctuation, bottom20AttributionResult);
    }

    /**
     * Each result list is grouped by its list of field ids into a LinkedHashMap, so tables keep
     * the order in which each id list first appears. Grouping uses list equality: [a, b] and [b,
     * a] become separate tables. Every table gets the same header list. Top rows form the desc
     * tables (sorted descending) and bottom rows form the asc tables (sorted ascending).
     */
    @NotNull
    private static AttributionSortedTablesDTO buildAttributionSortedTablesDTO(BIResult biPreviewResult, AttributionType attributionType, AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult, ConversationSubjectSessionInfo subjectSessionInfo, boolean isFluctuation, AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult) {
        List<AttributionTableDTO> descAttributionTableDTOS = new ArrayList<>();
        List<AttributionTableDTO> ascAttributionTableDTOS = new ArrayList<>();

        // Computed once and shared. For single-date and single-dimension analysis it holds two
        // columns, the first metric name and the in-group share.
        List<String> metricNameHeaders = getMetricNameHeaders(biPreviewResult, attributionType);

        top20AttributionResult.get().stream().collect(Collectors.groupingBy(AttributionTableRowDataDTO::getFieldIds, LinkedHashMap::new, Collectors.toList())).forEach((fieldIds, rowDataList) -> {
            AttributionTableDTO attributionTableDTO = buildAttributionTable(fieldIds, rowDataList, subjectSessionInfo, isFluctuation, true);
            attributionTableDTO.setHeaders(metricNameHeaders);
            descAttributionTableDTOS.add(attributionTableDTO);
        });
        bottom20AttributionResult.get().stream().collect(Collectors.groupingBy(AttributionTableRowDataDTO::getFieldIds, LinkedHashMap::new,
                Collectors.toList())).forEach((fieldId, rowDataList) -> {
            AttributionTableDTO attributionTableDTO = buildAttributionTable(fieldId, rowDataList, subjectSessionInfo, isFluctuation, false);
            attributionTableDTO.setHeaders(metricNameHeaders);
            ascAttributionTableDTOS.add(attributionTableDTO);
        });
        AttributionSortedTablesDTO attributionSortedTablesDTO = new AttributionSortedTablesDTO();
        attributionSortedTablesDTO.setDescTables(descAttributionTableDTOS);
        attributionSortedTablesDTO.setAscTables(ascAttributionTableDTOS);
        attributionSortedTablesDTO.setAttributionType(attributionType);
        return attributionSortedTablesDTO;
    }

    /**
     * Tells whether the first table set should hold the largest values. It is always true for
     * non-fluctuation analysis. For fluctuation, it scans the chart columns whose name contains
     * "波动值" and reads their first row. The first negative Double found returns false. Non-Double
     * values and columns with other names are ignored. Example: column names ["Sales",
     * "波动值-Sales"] with first-row values [100.0, -12.5] gives false.
     */
    private boolean isIsDescTables(boolean isFluctuation, BIResult biPreviewResult) {
        // 波动值为负时，结果按升序排列
        boolean isDescTables = true;
        if (isFluctuation) {
            final ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(biPreviewResult);
            final List<String> fieldNames = chartDataBean.getFieldNames();
            for (int i = 0; i < fieldNames.size(); i++) {
                final String fieldName = fieldNames.get(i);
                if (fieldName == null || !fieldName.contains("波动值")) {
                    continue;
                }
                // Only the first row is read. This is the same row buildClickMetric takes as the
                // click baseline.
                final Object value = chartDataBean.getFieldData().get(i).get(0);
                if (!(value instanceof Double)) {
                    continue;
                }
                if ((Double) value < 0) {
                    isDescTables = false;
                    break;
                }
            }
        }
        return isDescTables;
    }

    /**
     * Throws when the intention has no calculations. The first calculation's metric is cast to
     * MetricModel, which throws ClassCastException for any other metric type. The helper then
     * turns it into a field id for this model.
     */
    private static String getMainMetricId(Intention intention, String modelId, ConversationSubjectSessionInfo subjectSessionInfo) {
        List<Calculation> calculationList = intention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        MetricModel parentMetric = (MetricModel) calculation.getMetric();
        return AttributionResultHelper.getFieldIdByTransferModelId(modelId, subjectSessionInfo, parentMetric);
    }

    /**
     * Header names come from the first domain array of a VanChartPreviewResult. Any other result
     * type contributes no metric names. One column is then appended by attribution type. Types
     * other than FLUCTUATION, SINGLE_DATE and SINGLE_DIMENSION return an empty list.
     */
    @NotNull
    private static List<String> getMetricNameHeaders(BIResult biPreviewResult, AttributionType attributionType) {
        List<String> metricNameHeaders = new ArrayList<>();
        if (biPreviewResult instanceof VanChartPreviewResult) {
            final Map<String, Object[]> domains = ((VanChartPreviewResult) biPreviewResult).getDomains();

            if (CollectionUtils.isNotEmpty(domains.values())) {
                // Only one domain array is used, even when the map holds several. Its entries are
                // turned into text with toString.
                final Object[] objects = domains.values().stream().findFirst().orElseThrow(
                        () -> new RuntimeException("No domain found in VanChartPreviewResult")
                );

                Arrays.stream(objects).map(Object::toString)
                        .map(headerName -> {
                            // 去除指标名称中的UUID部分及末尾字符
                            if (headerName.contains("-")) {
                                String extractNonUUIDParts = ConversationStringHelper.extractNonUUIDParts(headerName);
                                // The helper's result loses its last character, so it must be
                                // non-empty, or substring(0, -1) throws
                                // StringIndexOutOfBoundsException. Names with no "-" are kept
                                // unchanged.
                                return extractNonUUIDParts.substring(0, extractNonUUIDParts.length() - 1);
                            }
                            return headerName;
                        })
                        .forEach(metricNameHeaders::add);
            }
        }

        // attributionType is non-null here because both public callers reject null first.
        // Switching on null would throw NullPointerException.
        switch (attributionType) {
            case FLUCTUATION:
                metricNameHeaders.add("贡献度");
                break;
            case SINGLE_DATE:
            case SINGLE_DIMENSION:
                metricNameHeaders.add("组内占比");
                // 只保留第一个指标名和组内占比两列
                List<String> finalMetricNameHeaders = new ArrayList<>();
                // Example: ["Sales", "Profit", "组内占比"] becomes ["Sales", "组内占比"], the first metric
                // name and the appended share column.
                finalMetricNameHeaders.add(metricNameHeaders.get(0));
                finalMetricNameHeaders.add(metricNameHeaders.get(metricNameHeaders.size() - 1));
                metricNameHeaders = finalMetricNameHeaders;
                break;
            default:
                return Collections.emptyList();
        }
        return metricNameHeaders;
    }

    /**
     * Field ids are first stripped of the DC model prefix. Each is then looked up in the subject
     * schema, and a missing field throws. Dimension names use each field's transfer name. Table
     * names are looked up per field, so they can repeat, and fields whose table is missing are
     * dropped silently, which can make tableNames shorter than dimensionNames. Rows without the
     * sort value are removed before sorting.
     */
    @NotNull
    private static AttributionTableDTO buildAttributionTable(List<String> fieldIds, List<AttributionTableRowDataDTO> rowDataList
            , ConversationSubjectSessionInfo subjectSessionInfo, boolean isFluctuation, boolean isDesc) {
        AttributionTableDTO attributionTableDTO = new AttributionTableDTO();
        boolean isDCSubject = ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId());

        // 给表格附带表名和维度名称列表
        List<String> originFieldIds = fieldIds.stream()
                .map(fieldId -> subFieldId(isDCSubject, fieldId))
                .collect(Collectors.toList());
        List<TableFieldDataBean> tableFieldDataBeans = originFieldIds.stream()
                .map(fieldId -> subjectSessionInfo.getSchemaBean()
                        .findFieldDataBeanByFieldId(fieldId)
                        .orElseThrow(() -> new RuntimeException("fieldId " + fieldId + " not found in subject schema")))
                .collect(Collectors.toList());
        List<String> dimensionNameList = tableFieldDataBeans.stream()
                .map(tableFieldDataBean -> tableFieldDataBean.getFieldData().getField().getTransferName()).collect(
                        Collectors.toList());
        List<String> tableNames = tableFieldDataBeans.stream().map(tableFieldDataBean ->
                        subjectSessionInfo.getSchemaBean().findTableByTableId(tableFieldDataBean.getTableId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(TableSchemaBean::getTableName)
                .collect(Collectors.toList());
        attributionTableDTO.setTableNames(tableNames);
        attributionTableDTO.setDimensionNames(dimensionNameList);

        // Fluctuation tables sort by contribution and others by group proportion. isDesc picks the
        // reversed order. A row whose total was null or zero never got that value set, so it is
        // filtered out here.
        if (isFluctuation) {
            Comparator<AttributionTableRowDataDTO> comparator = isDesc ?
                    Comparator.comparing(AttributionTableRowDataDTO::getContribution)
                            .reversed() : Comparator.comparing(AttributionTableRowDataDTO::getContribution);
            attributionTableDTO.setTableRows(rowDataList.stream()
                    .filter(row -> row.getContribution() != null)
                    .sorted(comparator)
                    .collect(Collectors.toList()));
        } else {
            Comparator<AttributionTableRowDataDTO> comparator = isDesc ?
                    Comparator.comparing(AttributionTableRowDataDTO::getGroupProportion)
                            .reversed() : Comparator.comparing(AttributionTableRowDataDTO::getGroupProportion);
            attributionTableDTO.setTableRows(rowDataList.stream()
                    .filter(row -> row.getGroupProportion() != null)
                    .sorted(comparator)
                    .collect(Collectors.toList()));
        }
        return attributionTableDTO;
    }

    /**
     * Returns a new list with rows in the order of the explain results. Fluctuation rows also need
     * previews run through the session. Other types need only the explain call.
     */
    public List<AttributionTableRowDataDTO> calculateAttribution(MetricAttributionBean metricAttributionBean
            , UserAuthority userAuthority, Intention intention, ConversationSession conversationSession, AttributionType attributionType) {
        List<AttributionTableRowDataDTO> rowDataDTOS = new ArrayList<>();
        List<MetricAttributionBean.ClickMetric> clickMetrics = metricAttributionBean.getClickMetrics();
        if (attributionType == AttributionType.FLUCTUATION) {
            handleFluctuationContribution(metricAttributionBean, userAuthority, clickMetrics, rowDataDTOS, intention, conversationSession);
        } else {
            handleDotGroupProportion(metricAttributionBean, userAuthority, clickMetrics, rowDataDTOS);
        }
        return rowDataDTOS;
    }

    /**
     * Requires exactly one click metric, meaning one fluctuation column in the preview, and throws
     * otherwise. The explain service runs once. Only its first result fills the previous and
     * current value maps, one preview query per result item. Rows are then built from every top
     * result. An empty result list, a first result that is not a top result, or a top result with
     * no items logs or returns early, leaving rowDataDTOS empty.
     */
    private void handleFluctuationContribution(MetricAttributionBean requestBean, UserAuthority userAuthority, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS, Intention intention, ConversationSession conversationSession) {
        if (requestBean.getClickMetrics().size() != 1) {
            throw new RuntimeException("Fluctuation click value size must be 3");
        }
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);

        // The clicked fluctuation value is the denominator for every row's contribution. It is
        // null when the preview cell is not a Number.
        Double fluctuationSum = clickMetrics.get(0).getMetricValue();

        // 处理波动归因数据,获取本期和上期的数据map
        assert widgetExplainFullResults.size() == 1;

        // Outer key: dimension field ids joined with "-". Inner key: that row's dimension values
        // joined with "-". Example: {"f1-f2": {"East-A": 120.0}}. The current map has the same
        // shape for the later date.
        Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap = new HashMap<>(); // 用来获取在同一维度下的指标值
        Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap = new HashMap<>();

        WidgetExplainFullResult widgetExplainFullResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> explainFullResultList = widgetExplainFullResult.getList();
        if (explainFullResultList.isEmpty()) {
            FineLoggerFactory.getLogger().error("WidgetExplainFullResult list is empty, cannot handle fluctuation contribution");
            return;
        }
        WidgetExplainResult result = explainFullResultList.get(0);
        if (!(result instanceof WidgetTopExplainResult)) {
            FineLoggerFactory.getLogger().error("WidgetExplainResult is not WidgetExplainFullResult, cannot handle fluctuation contribution");
            return;
        }
        WidgetTopExplainResult fluctuationWidgetResult = ((WidgetTopExplainResult) result);

        // 没有归因结果项时不返回任何结果
        List<WidgetTopExplainResultItem> topExplainResultItems = fluctuationWidgetResult.getList();
        if (topExplainResultItems.isEmpty()) {
            return;
        }
        // Re-read from the session because only its schema is needed here. It throws if the focus
        // was lost between calls.
        final ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        final SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        // Each item triggers one preview query, so the number of extra queries equals the number
        // of items in the first top result.
        for (WidgetTopExplainResultItem widgetTopExplainResult : topExplainResultItems) {
            calculateDimensionValueAndMetricValueMap(userAuthority, intention, conversationSession, widgetTopExplainResult, schemaBean,
                    preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap);


        }
        // This is the same full result used above. Here every WidgetTopExplainResult in it is
        // turned into rows, and items whose field key got no maps are skipped in
        // concatFluctuationRows.
        WidgetExplainFullResult fluctuationResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> fluctuationResultList = fluctuationResult.getList();
        for (WidgetExplainResult widgetExplainResult : fluctuationResultList) {
            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                WidgetTopExplainResult topExplainResult = (WidgetTopExplainResult) widgetExplainResult;
                List<WidgetTopExplainResultItem> topExplainResultList = topExplainResult.getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : topExplainResultList) {
                    concatFluctuationRows(rowDataDTOS, widgetTopExplainResultItem, preFieldIdAndFieldEnumToMetricValueMap,
                            currentFieldIdAndFieldEnumToMetricValueMap, fluctuationSum, ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId()));
                }

            }
        }
    }

    /**
     * Resolves the item's dimension fields in the schema and transposes its rows into one value
     * list per dimension. It then previews the intention with those dimensions added and a filter
     * on the first one, and stores that preview's previous and current values. Nothing is stored
     * when the item has no rows or its first row has no values.
     */
    private void calculateDimensionValueAndMetricValueMap(UserAuthority userAuthority, Intention intention, ConversationSession conversationSession, WidgetTopExplainResultItem widgetTopExplainResult, SubjectSchemaBean schemaBean,
                                                          Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap,
                                                          Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap) {
        List<TableFieldDataBean> dimensionTableFieldDataBeanList = getDimensionTableFieldDataBeanList(schemaBean, widgetTopExplainResult, ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId()));

        List<WidgetTopExplainResultItemRow> rows = widgetTopExplainResult.getRows();
        if (rows.isEmpty() || rows.get(0).getValues().isEmpty()) {
            return;
        }
        List<List<String>> filterValues = new ArrayList<>();
        // The column count comes from the first row. Example: rows [["East", "A"], ["West", "B"]]
        // become filterValues [["East", "West"], ["A", "B"]]. A later row with fewer values throws
        // IndexOutOfBoundsException.
        int size = rows.get(0).getValues().size();
        for (int i = 0; i < size; i++) {
            List<String> values = new ArrayList<>();
            for (WidgetTopExplainResultItemRow row : rows) {
                Object value = row.getValues().get(i);
                values.add(value == null ? null : value.toString());
            }
            filterValues.add(values);
        }
        Intention newIntention = buildCalculatedIntention(intention, schemaBean, dimensionTableFieldDataBeanList, filterValues);

        // 获取预览计算结果，计算结果分为两段日期
        DateRange dateRange = newIntention.getDate_range_list().get(0);
        // The first date range's dimension is resolved to a schema field through its table name
        // and then its field name, and each step throws when not found. That field identifies the
        // date column in the preview result.
        DimensionModel dateDimension = dateRange.getDimension();
        TableFieldDataBean dateTableField = schemaBean.findTableByTableName(dateDimension.getDefault_table())
                .orElseThrow(() -> new RuntimeException("Table not found in subject schema, table name: " + dateDimension.getDefault_table()))
                .findFieldByName(dateDimension.getTable_field())
                .orElseThrow(() -> new RuntimeException("Field not found in subject schema, field name: " + dateDimension.getTable_field()));

        // The preview uses the model id of the session's last round, not the id derived from the
        // requested round. A session with no rounds throws AIHistoryRoundNotFoundException.
        String modelId = conversationSession.getLastRound().orElseThrow(() -> new AIHistoryRoundNotFoundException("last history round not found")).getModelId();

        // 预览、拼装数据
        BIResult previewResultInSession = conversationCalculationService.getPreviewResultInSession(
                newIntention, conversationSession, userAuthority, modelId);

        // The cast throws ClassCastException if the preview returns another BIResult type.
        VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) previewResultInSession;
        setUpMetricValueToMap(preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap, vanChartPreviewResult, dimensionTableFieldDataBeanList, dateTableField);
    }

    /**
     * Builds one DimensionModel per dimension field, named by its transfer name and owning table,
     * and an IN filter for each. Only the first filter is kept. The preview is therefore grouped
     * by every dimension but restricted by the first one's values. Example: dimensions [region,
     * product] give a filter region IN ["East", "West"] and grouping by region and product. A
     * missing table throws.
     */
    @NotNull
    private static Intention buildCalculatedIntention(Intention intention, SubjectSchemaBean schemaBean, List<TableFieldDataBean> dimensionTableFieldDataBeanList, List<List<String>> filterValues) {
        // 增添指定的dimension filter到intention中再执行计算，通过时间维度来区分当前期和上期数据
        List<DimensionModel> dimensionModelList = new ArrayList<>();
        List<DimensionFilter> dimensionFilterList = new ArrayList<>();
        for (int i = 0; i < dimensionTableFieldDataBeanList.size(); i++) {
            TableFieldDataBean tableFieldDataBean = dimensionTableFieldDataBeanList.get(i);
            TableFieldInfo fieldInfo = tableFieldDataBean.getFieldData().getField();
            TableSchemaBean tableSchemaBean = schemaBean.findTableByTableId(tableFieldDataBean.getTableId())
                    .orElseThrow(() -> new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId()));
            DimensionModel dimensionModel = new DimensionModel(fieldInfo.getTransferName(), fieldInfo.getTransferName(), tableSchemaBean.getTableName(), false,
                    Collections.emptyList(), Collections.emptyMap(), 0);
            dimensionModelList.add(dimensionModel);

            // Values are compared as strings because the explain values were turned into text.
            // Null explain values stay as null entries in the list.
            DimensionFilter dimensionFilter = new DimensionFilter(dimensionModel, "IN", dimensionModel.getDisplay_mention(), DataType.STRING, filterValues.get(i), 1);
            dimensionFilterList.add(dimensionFilter);
        }

        // 只保留第一个维度过滤
        if (!dimensionFilterList.isEmpty()) {
            dimensionFilterList = Collections.singletonList(dimensionFilterList.get(0));
        }
        // intention增添指定的dimensionModel和dimensionFilter
        return IntentionUtils.copyIntentWithNewDimensionFiltersAndDimensions(intention, dimensionFilterList, dimensionModelList);
    }

    /**
     * Finds three things in the first geom's fields. Dimension columns are those whose groupId
     * contains any dimension field id. The metric column is the last MEASURE field. The date
     * column is the last groupId containing the date field id. It throws unless the dimension
     * column count equals the dimension count and both metric and date are found. Each row is then
     * keyed by its joined dimension values and split into previous and current maps by date.
     */
    private void setUpMetricValueToMap(Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap, Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap, VanChartPreviewResult vanChartPreviewResult, List<TableFieldDataBean> dimensionFieldDataBeanList, TableFieldDataBean dateTableField) {
        Geom[] geoms = vanChartPreviewResult.getGeoms();
        VanDataModelProvider dataModel = geoms[0].getDataModel();
        List<Field> fields = dataModel.getFields();

        List<Integer> dimensionFieldIndexList = new ArrayList<>();
        int metricFieldIndex = -1;
        int dateFieldIndex = -1;

        List<String> dimensionFieldIds = dimensionFieldDataBeanList.stream()
                .map(dimensionFieldData -> dimensionFieldData.getFieldData().getField().getId())
                .collect(Collectors.toList());
        // This key must match the key concatFluctuationRows builds from prefix-stripped explain
        // ids. Both use unprefixed ids joined with "-" in the same field order.
        String dimensionFieldsKey = StringUtils.join(dimensionFieldIds, "-");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String groupId = field.getGroupId();

            if (dimensionFieldIds.stream().anyMatch(groupId::contains)) {
                dimensionFieldIndexList.add(i);
            }
            if (field.getFieldType() == FieldType.MEASURE) {
                metricFieldIndex = i;
            }
            if (groupId.contains(dateTableField.getFieldData().getField().getId())) {
                dateFieldIndex = i;
            }

        }
        if (dimensionFieldIndexList.size() != dimensionFieldDataBeanList.size() ||
                metricFieldIndex == -1 || dateFieldIndex == -1) {
            throw new RuntimeException("Dimension field or metric field or date field not found in VanChartPreviewResult fields");
        }
        List<List<Object>> colData = dataModel.getColData();
        // 获取维度值，拼接在一起做key，用来获得上期和本期的指标
        int rowSize = colData.get(dimensionFieldIndexList.stream().findFirst().orElseThrow(() -> new RuntimeException("Dimension field not found in VanChartPreviewResult fields"))).size();

        // One key per row, in row order. The index i below addresses the date and metric columns
        // by the same position.
        List<String> dimensionFieldsNameWithDelimiter = getDimensionFieldsNameWithDelimiter(rowSize, dimensionFieldIndexList, colData);

        List<String> dateFieldValues = colData.get(dateFieldIndex).stream().map(Object::toString).collect(Collectors.toList());
        List<Object> metricFieldValues = colData.get(metricFieldIndex);

        // Maps each non-blank date value to the rows that carry it. Blank dates go into no bucket,
        // and their rows fall into neither map.
        Map<String, List<Integer>> dateEnumToIndexMap = new HashMap<>();
        for (int i = 0; i < dateFieldValues.size(); i++) {
            String dateValue = dateFieldValues.get(i);
            if (StringUtils.isNotBlank(dateValue)) {
                dateEnumToIndexMap.computeIfAbsent(dateValue, k -> new ArrayList<>()).add(i);
            }
        }
        // With fewer than two distinct dates no maps are written for this field key, so
        // concatFluctuationRows later skips every row of these fields.
        if (dateEnumToIndexMap.size() < 2) {
            return; // 日期枚举值不足两个
        }
        // Dates are sorted as long numbers, not as text: values "5" and "12" give ["5", "12"],
        // where a text sort would give ["12", "5"]. A non-numeric date throws
        // NumberFormatException.
        List<String> sortedList = dateEnumToIndexMap.keySet().stream()
                .sorted((firstKey, secondKey) -> Long.valueOf(firstKey).compareTo(Long.valueOf(Long.parseLong(secondKey))))
                .collect(Collectors.toList());

        // The smallest date is the previous period and the largest is the current one. With dates
        // 1, 2 and 3, rows dated 2 go into neither map.
        String preDate = sortedList.get(0);
        String currentDate = sortedList.get(sortedList.size() - 1);
        Map<String, Double> preDateFieldEnumToMetricValueMap = new HashMap<>();
        Map<String, Double> currentDateFieldEnumToMetricValueMap = new HashMap<>();
        for (int i = 0; i < dimensionFieldsNameWithDelimiter.size(); i++) {
            String date = dateFieldValues.get(i);
            String dimensionFieldsValue = dimensionFieldsNameWithDelimiter.get(i);
            // The cast requires metric cells to be Double or null. Another Number type throws
            // ClassCastException.
            Double metricValue = (Double) metricFieldValues.get(i);
            if (StringUtils.equals(date, preDate)) {
                // When two rows of the same date share a dimension key, the later row's value
                // overwrites the earlier one.
                preDateFieldEnumToMetricValueMap.put(dimensionFieldsValue, metricValue);
            } else if (StringUtils.equals(date, currentDate)) {
                currentDateFieldEnumToMetricValueMap.put(dimensionFieldsValue, metricValue);
            }
        }
        // Both maps are always put together under the same key. An item with the same field ids
        // replaces the maps of an earlier one.
        preFieldIdAndFieldEnumToMetricValueMap.put(dimensionFieldsKey, preDateFieldEnumToMetricValueMap);
        currentFieldIdAndFieldEnumToMetricValueMap.put(dimensionFieldsKey, currentDateFieldEnumToMetricValueMap);
    }

    /**
     * Joins each row's dimension values with "-", in dimension index order. A null value becomes
     * an empty string. Example: ["East", null] gives "East-". The result must line up with the
     * keys concatFluctuationRows builds from explain values.
     */
    @NotNull
    private static List<String> getDimensionFieldsNameWithDelimiter(int rowSize, List<Integer> dimensionFieldIndexList, List<List<Object>> colData) {
        List<String> dimensionFieldsNameWithDelimiter = new ArrayList<>();
        for (int i = 0; i < rowSize; i++) {
            List<String> dimensionFieldValueListInARow = new ArrayList<>();

            // 根据指定的fieldIndex保留指定的fieldValue值
            for (Integer dimensionIndex : dimensionFieldIndexList) {
                List<Object> objects = colData.get(dimensionIndex);
                Object value = objects.get(i);
                if (value != null) {
                    dimensionFieldValueListInARow.add(value.toString());
                } else {
                    dimensionFieldValueListInARow.add("");
                }
            }
            dimensionFieldsNameWithDelimiter.add(StringUtils.join(dimensionFieldValueListInARow, "-"));
        }
        return dimensionFieldsNameWithDelimiter;
    }

    /**
     * Keeps the order of the explain item's fields, which must match the transposed filterValues.
     * A field missing from the schema throws.
     */
    private static List<TableFieldDataBean> getDimensionTableFieldDataBeanList(SubjectSchemaBean schemaBean, WidgetTopExplainResultItem widgetTopExplainResult, boolean isDCSubject) {
        List<String> fields = widgetTopExplainResult.getFields();
        return fields.stream().map(id -> subFieldId(isDCSubject, id))
                .map(dimensionFieldId -> schemaBean.findFieldDataBeanByFieldId(dimensionFieldId).orElseThrow(() -> new RuntimeException("Field not found in subject schema, fieldId: " + dimensionFieldId)))
                .collect(Collectors.toList());
    }

    /**
     * Example: "m1_abc" gives "abc" and "m1_a_b" gives "a_b". With no "_", indexOf returns -1 and
     * the whole id is returned unchanged. Non-DC ids are never touched.
     */
    private static String subFieldId(boolean isDCSubject, String dimensionFieldId) {
        // DC主题的fieldId格式为[modelId]_fieldId，去掉modelId前缀
        return isDCSubject ? dimensionFieldId.substring(dimensionFieldId.indexOf("_") + 1) : dimensionFieldId;
    }

    /**
     * Expects one full result, which means exactly one click metric. With no click metrics the
     * explain list is empty, so the size check throws IllegalArgumentException before
     * clickMetrics.get(0) is reached. The first click metric's value is the total that every row's
     * proportion divides by.
     */
    private static void handleDotGroupProportion(MetricAttributionBean requestBean, UserAuthority userAuthority, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS) {
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);
        if (widgetExplainFullResults.size() != 1) {
            throw new IllegalArgumentException("metric attribution widgetExplainFullResults size expected 1 , but " + widgetExplainFullResults.size());
        }
        WidgetExplainFullResult widgetExplainFullResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> resultList = widgetExplainFullResult.getList();
        MetricAttributionBean.ClickMetric clickMetric = clickMetrics.get(0);
        Double metricSum = clickMetric.getMetricValue();
        for (WidgetExplainResult result : resultList) {
            if (result instanceof WidgetTopExplainResult) {
                WidgetTopExplainResult widgetTopExplainResult = (WidgetTopExplainResult) result;
                List<WidgetTopExplainResultItem> topExplainResultList = widgetTopExplainResult.getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : topExplainResultList) {
                    concatDotAttributionRow(widgetTopExplainResultItem, metricSum, rowDataDTOS);
                }

            }
        }
    }

    // 按点击指标顺序逐个计算归因结果
    private static List<WidgetExplainFullResult> calculateExplainResults(MetricAttributionBean requestBean, UserAuthority userAuthority) {
        // One explain request per click metric, in list order. Each request gets its own widget
        // clone, but all requests share the same setting and extra-source objects. Each call runs
        // inside the conversation auth context. The first failure is wrapped in a RuntimeException
        // and stops the loop, and no partial list is returned.
        List<WidgetExplainFullResult> widgetExplainResults = new ArrayList<>();
        for (MetricAttributionBean.ClickMetric clickMetric : requestBean.getClickMetrics()) {
            WidgetExplainRequestBean widgetExplainRequestBean = new WidgetExplainRequestBean();
            // 每次都重新clone组件
            widgetExplainRequestBean.setLinkedWidget(requestBean.getLinkedWidget().clone());
            widgetExplainRequestBean.setClickValue(clickMetric.getClickValue());
            widgetExplainRequestBean.setSetting(requestBean.getSetting());
            widgetExplainRequestBean.setExtraSources(requestBean.getExtraSources());
            try {
                WidgetExplainFullResult widgetExplainResult = ConversationAuthContextHelper.executeWithinContext(
                        () -> StableManager.getContext().getServiceBean(FineWidgetExecutorService.class)
                                .getWidgetExplainResult(widgetExplainRequestBean, userAuthority)
                );
                widgetExplainResults.add(widgetExplainResult);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return widgetExplainResults;
    }

    private static Map<String, Map<String, Double>> getFieldIdAndFieldEnumToMetricValueMap(WidgetExplainFullResult preValueResult) {
        List<WidgetExplainResult> preValueResultList = preValueResult.getList();
        Map<String, Map<String, Double>> fieldIdAndEnumToMetricValueMap = new HashMap<>();
        for (WidgetExplainResult widgetExplainResult : preValueResultList) {
            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                List<WidgetTopExplainResultItem> widgetTopExplainResultItems = ((WidgetTopExplainResult) widgetExplainResult).getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : widgetTopExplainResultItems) {
                    // 拿到维度的fieldId
                    String fieldId = widgetTopExplainResultItem.getFields().get(0);
                    Map<String, Double> fieldEnumToMetricValueMap = new HashMap<>();
                    fieldIdAndEnumToMetricValueMap.put(fieldId, fieldEnumToMetricValueMap);

                    List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
                    for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
                        List<Object> values = widgetTopExplainResultItemRow.getValues();
                        if (values == null) continue;
                        Object value = values.get(0);
                        if (value == null) continue;
                        String fieldEnumValue = value.toString();
                        Double metricValue = widgetTopExplainResultItemRow.getTargetValue();
                        if (metricValue == null) continue;
                        fieldEnumToMetricValueMap.put(fieldEnumValue, metricValue);
                    }
                }
            }
        }
        return fieldIdAndEnumToMetricValueMap;
    }

    /**
     * One row per explain row. Rows with any null dimension value or a null fluctuation are
     * skipped. Each row keeps the original, possibly prefixed, field ids for table grouping, while
     * its lookup key uses the stripped ids. Rows whose fields got no maps are dropped. A missing
     * previous or current value becomes 0. Example: values ["East", "A"] give valuesKey "East-A".
     */
    private static void concatFluctuationRows(List<AttributionTableRowDataDTO> rowDataDTOS, WidgetTopExplainResultItem widgetTopExplainResultItem
            , Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap
            , Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap
            , Double fluctuationSum
            , boolean isDCSubject) {
        List<String> originFieldIds = widgetTopExplainResultItem.getFields();
        List<String> finalFieldIdS = originFieldIds.stream()
                .map(fieldId -> subFieldId(isDCSubject, fieldId)).collect(Collectors.toList());

        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            List<Object> values = widgetTopExplainResultItemRow.getValues();
            boolean nullValueExist = values.stream().anyMatch(Objects::isNull);
            if (nullValueExist) { // 跳过值为空的数据
                continue;
            }
            Double fluctuationValue = widgetTopExplainResultItemRow.getTargetValue();
            if (fluctuationValue == null) { // 跳过值无波动的数据
                continue;
            }
            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO();

            attributionTableRowDataDTO.setFieldIds(originFieldIds);
            attributionTableRowDataDTO.setFluctuation(fluctuationValue);
            attributionTableRowDataDTO.setFieldValues(values);

            // Must equal dimensionFieldsKey from setUpMetricValueToMap for the same fields.
            // Otherwise every row of this item is skipped.
            String fieldIdsKey = StringUtils.join(finalFieldIdS, "-");
            Map<String, Double> fieldEnumToMetricValueMap = preFieldIdAndFieldEnumToMetricValueMap.get(fieldIdsKey);
            if (fieldEnumToMetricValueMap == null) { // 跳过没有上期数据的维度组合
                continue;
            }
            String valuesKey = values.stream().map(Object::toString).collect(Collectors.joining("-"));
            // setUpMetricValueToMap writes the previous and current maps as a pair under one key.
            // So once the previous map is found, the current map lookup for the same key below is
            // non-null.
            Double preValue = fieldEnumToMetricValueMap.get(valuesKey);
            attributionTableRowDataDTO.setPreValue(preValue == null ? 0 : preValue);

            // 如果是本期没有的维度值(fieldEnum)， currentValue = 0
            Double currentValue = currentFieldIdAndFieldEnumToMetricValueMap
                    .get(fieldIdsKey)
                    .get(valuesKey);
            attributionTableRowDataDTO.setCurrentValue(currentValue == null ? 0 : currentValue);
            // The contribution is the share of the total fluctuation, e.g. 30 / 120 = 0.25. Two
            // negative values give a positive share. A null or zero total leaves it unset, and
            // the row is then dropped from the table.
            if (fluctuationSum != null && fluctuationSum != 0D) {
                attributionTableRowDataDTO.setContribution(fluctuationValue / fluctuationSum);
            }
            rowDataDTOS.add(attributionTableRowDataDTO);
        }
    }

    /**
     * Every explain row becomes a row, with no filtering, and its target value is the current
     * value. Group proportion is target divided by the total, for example 40 / 160 = 0.25. A null
     * target gives 0. A null or zero total leaves the proportion unset, so buildAttributionTable
     * drops the row later.
     */
    private static void concatDotAttributionRow(WidgetTopExplainResultItem widgetTopExplainResultItem, Double metricValue, List<AttributionTableRowDataDTO> rowDataDTOS) {
        List<String> fields = widgetTopExplainResultItem.getFields();

        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO();
            attributionTableRowDataDTO.setFieldIds(fields);
            attributionTableRowDataDTO.setFieldValues(widgetTopExplainResultItemRow.getValues());

            // targetValue是维度过滤指标的值，metricValue是这次指标计算的总值，groupProportion是维度过滤指标值占总值的比例
            Double dimensionFilterMetricValue = widgetTopExplainResultItemRow.getTargetValue();
            attributionTableRowDataDTO.setCurrentValue(dimensionFilterMetricValue);
            if (metricValue == null || metricValue == 0) {
                rowDataDTOS.add(attributionTableRowDataDTO);
                continue;
            }

            double groupProportion = dimensionFilterMetricValue == null ? 0 : dimensionFilterMetricValue / metricValue;

            attributionTableRowDataDTO.setGroupProportion(groupProportion);
            rowDataDTOS.add(attributionTableRowDataDTO);
        }
    }

    /**
     * Runs once per ranking end, so each public call selects fields twice and builds two settings
     * with different random item ids. The widget clone is cast to TableWidgetBean, which throws
     * ClassCastException for other widget types. It throws when no combination holds any field, or
     * when that field's table is missing from the schema.
     */
    private MetricAttributionBean buildMetricAttribution(String mainMetricId, WidgetBean widgetBean, String modelId, ConversationSession conversationSession, Intention intention, BIResult data
            , int limit, UserAuthority userAuthority, boolean isFluctuation, boolean isCombinedField) {
        MetricAttributionBean metricAttributionBean = new MetricAttributionBean();
        SubjectSchemaBean schemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();

        boolean isDCSubjectId = ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId());

        // 推荐需要参与归因分析的字段
        List<FieldCombination> fieldCombinations = selectAnalysisFields(mainMetricId, modelId, isDCSubjectId, conversationSession, userAuthority, isCombinedField);
        // 归因设置
        metricAttributionBean.setLinkedWidget((TableWidgetBean) widgetBean.clone());
        metricAttributionBean.setSetting(buildExplainSetting(modelId, fieldCombinations, intention, limit,isDCSubjectId));
        // The first field across all combinations, whatever its model, supplies the table whose
        // engine type is given to every DC measure table.
        TableFieldDataBean tableFieldDataBean = fieldCombinations.stream().flatMap(fc -> fc.getFields().stream()).findFirst().orElseThrow(() -> new RuntimeException("No analysis fields found in subject schema"));
        Optional<TableSchemaBean> tableSchemaBean = schemaBean.findTableByTableId(tableFieldDataBean.getTableId());

        if (!tableSchemaBean.isPresent()) {
            throw new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId());
        }

        // 拼参与归因的表和指标
        metricAttributionBean.setExtraSources(buildExplainExtraSource(metricAttributionBean.getSetting(), fieldCombinations
                , isDCSubjectId, tableSchemaBean.get().getEngineType(), modelId));

        // 归因基线
        metricAttributionBean.setClickMetrics(buildClickMetric(isDCSubjectId, modelId, data, isFluctuation));
        return metricAttributionBean;
    }

    /**
     * Builds a setting with a single item and a random id. A limit of at least 0 gives type 2 with
     * that top count. A limit of -20 gives type 5 with bottom 20. Only combinations under modelId
     * are used, in selector order. A combination is skipped when any of its field names appears
     * among the intention's filtered table fields. When nothing qualifies, the combination list is
     * empty.
     */
    private static WidgetExplainSettingBean buildExplainSetting(String modelId, List<FieldCombination> fieldCombinations, Intention intention, int limit, boolean isDCSubject) {
        WidgetExplainSettingBean settingBean = new WidgetExplainSettingBean();
        // 主体设置，只处理一个分析对象
        WidgetExplainSettingItemBean settingItemBean = new WidgetExplainSettingItemBean();
        settingItemBean.setId(UUID.randomUUID().toString());
        if (limit >= 0) {
            settingItemBean.setType(2); // top
            settingItemBean.setTop(limit);
        } else {
            settingItemBean.setType(5); // bottom, 个数取非负数
            settingItemBean.setBottom(-limit);
        }
        // 排除已在intention dimension_filter_list中的维度
        List<String> dimensionFilterFields = intention.getDimension_filter_list().stream()
                .map(f -> f.getDimension().getTable_field())
                .collect(Collectors.toList());
        // 生成 fieldCombinationList
        List<List<TableFieldDataBean>> fieldCombinationInSameModel = fieldCombinations.stream()
                .filter(fieldCombination -> modelId.equals(fieldCombination.getModelId()))
                .map(FieldCombination::getFields).collect(Collectors.toList());
        List<List<String>> fieldCombinationList = new ArrayList<>();
        // 只使用同一个modelId下的维度组合
        if (CollectionUtils.isNotEmpty(fieldCombinationInSameModel)) {
            for (List<TableFieldDataBean> tableFieldDataBeans : fieldCombinationInSameModel) {
                // The cap is checked before each combination and counts only kept ones. Example:
                // with seven combinations and the second filtered out, the first and the third
                // through sixth are kept.
                if (fieldCombinationList.size() == 5) {
                    // 最多5个维度组合
                    break;
                }
                boolean filteredDimension = tableFieldDataBeans.stream()
                        .anyMatch(f -> dimensionFilterFields.contains(f.getFieldData().getField().getName()));
                if (!filteredDimension) {
                    List<String> combinedFieldIds = tableFieldDataBeans.stream()
                            .map(f -> getFieldId(isDCSubject, f, modelId)).collect(Collectors.toList());
                    fieldCombinationList.add(combinedFieldIds);
                }
            }
        }
        settingItemBean.setFieldCombinationList(fieldCombinationList);
        settingBean.setItems(Collections.singletonList(settingItemBean));
        return settingBean;
    }

    /**
     * Adds the model prefix for DC subjects: "m1" and field "abc" give "m1_abc", which subFieldId
     * turns back into "abc". Non-DC ids are the bare field id.
     */
    @NotNull
    private static String getFieldId(boolean isDC, TableFieldDataBean f, String modelId) {
        return isDC ? modelId + "_" + f.getFieldData().getField().getId() : f.getFieldData().getField().getId();
    }

    /**
     * For DC subjects, every field of every combination becomes a measure of type 108 with its
     * prefixed id and transfer name, including fields the setting skipped or capped. Each also
     * gets a measure table with an empty table set and the shared engine type. Keying by id merges
     * repeated fields in measureTables, but the measures list keeps the repeats. Non-DC subjects
     * get empty measures and tables.
     */
    private static WidgetExplainExtraSourceBean buildExplainExtraSource(WidgetExplainSettingBean settingBean, List<FieldCombination> fieldCombinations, boolean isDCSubject, String engineType, String modelId) {
        WidgetExplainExtraSourceBean extraSourceBean = new WidgetExplainExtraSourceBean();
        // 设置具体参与归因的指标
        if (isDCSubject) {

            List<TableFieldDataBean> tableFieldDataBeans = fieldCombinations.stream().flatMap(fieldCombination -> fieldCombination.getFields().stream())
                    .collect(Collectors.toList());
            List<WidgetBeanField> widgetBeanFields = tableFieldDataBeans.stream()
                    .map(tableFieldDataBean -> {
                        WidgetBeanField measureField = new WidgetBeanField();
                        measureField.setType(108);
                        measureField.setId(getFieldId(true, tableFieldDataBean, modelId));
                        measureField.setName(tableFieldDataBean.getFieldData().getField().getTransferName());
                        return measureField;
                    }).collect(Collectors.toList());
            extraSourceBean.setMeasures(widgetBeanFields);
            Map<String, MeasureTableBean> measureTables = new HashMap<>();
            for (WidgetBeanField widgetBeanField : widgetBeanFields) {
                MeasureTableBean measureTableBean = new MeasureTableBean();
                measureTableBean.setTables(new HashSet<>());
                measureTableBean.setEngineType(engineType);
                measureTables.put(widgetBeanField.getId(), measureTableBean);
            }
            extraSourceBean.setMeasureTables(measureTables);

        } else {
            extraSourceBean.setMeasures(Collections.emptyList());
            extraSourceBean.setMeasureTables(Collections.emptyMap());
        }
        // get(0) holds because buildExplainSetting always sets exactly one item. The table name
        // comes from the first field id of each combination. Repeats and empty names are removed,
        // and the names are kept only for non-DC subjects.
        List<String> tableNames = settingBean.getItems().get(0).getFieldCombinationList().stream()
                .map(f -> ServiceFieldIdUtils.getFineTableNameFromFineFieldId(f.get(0)))
                .distinct().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (!tableNames.isEmpty()) {
            // 只在非DC主题中设置tableNames
            if(!isDCSubject) {
                extraSourceBean.setTableNames(tableNames);
            }
        }
        return extraSourceBean;
    }

    /**
     * Reads the click baseline from the preview chart. null or any non-VanChart throws
     * IllegalArgumentException. Data comes from the shared model, or else the first geom, and must
     * have at least one row. Each column contributes its first-row value. Fluctuation analysis
     * gets one click metric per "波动值-" column. Other analysis gets one per selected measure. Every
     * metric carries the same dimension items.
     */
    private static List<MetricAttributionBean.ClickMetric> buildClickMetric(boolean isDCSubjectId, String modelId, BIResult data, boolean isFluctuation) {
        if (!(data instanceof VanChart)) {
            throw new IllegalArgumentException("图标类型不支持归因分析");
        }
        VanChart previewResult = (VanChart) data;
        // When shared data is null and the chart has no geoms, the data is null and the else
        // branch throws.
        VanDataModelProvider multipleLineChartData = Optional.ofNullable(previewResult.getShared().getData()).orElseGet(() ->
                CollectionUtils.isEmpty(Arrays.asList(previewResult.getGeoms()))? null : previewResult.getGeoms()[0].getDataModel());

        if (multipleLineChartData != null && multipleLineChartData.getRowCount() != 0) {
            List<Field> fields = multipleLineChartData.getFields();
            List<List<Object>> colData = multipleLineChartData.getColData();

            // 排序字段，普通字段先，波动值字段（名字以『波动值-』开头）后
            List<FieldWithData> normalFieldList = new ArrayList<>();
            List<FieldWithData> fluctuationList = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                // Only the first row is taken, so the chart is expected to show the single point
                // being explained.
                FieldWithData fieldWithData = new FieldWithData(field, colData.get(i).get(0));
                if (!field.getName().startsWith("波动值-")) {
                    normalFieldList.add(fieldWithData);
                } else {
                    fluctuationList.add(fieldWithData);
                }
            }
            // Fluctuation fields come after normal ones. Because of this, a normal measure wins
            // over a fluctuation field in the same group during the one-per-groupId selection
            // below.
            normalFieldList.addAll(fluctuationList);

            // 区分维度和指标，同组的指标只保留一个
            List<FieldWithData> dimensionFields = new ArrayList<>();
            List<FieldWithData> metricFields = new ArrayList<>();
            for (FieldWithData fieldWithData : normalFieldList) {
                // Dimensions carrying the metric-name groupId marker are left out, so they never
                // become click value items.
                if (isNormalField(fieldWithData, metricFields)) {
                    metricFields.add(fieldWithData);
                } else if (fieldWithData.getField().getFieldType() == FieldType.DIMENSION && !fieldWithData.getField().getGroupId().contains("target-name-field-id")) {
                    // 排除指标名称维度
                    dimensionFields.add(fieldWithData);
                }
            }


            // The fluctuation path uses fluctuationList as collected. The groupId and "_0" rules
            // do not apply to it, and handleFluctuationContribution then requires exactly one such
            // field.
            return isFluctuation ? createClickMetrics(isDCSubjectId, modelId, fluctuationList, dimensionFields) :
                    createClickMetrics(isDCSubjectId, modelId, metricFields, dimensionFields);

        } else {
            throw new IllegalArgumentException("生成归因分析数据失败,请确定返回的是折线图");
        }
    }

    /**
     * A field qualifies only if it is a measure, no earlier metric has its groupId, and its
     * groupId ends in "_0". Example: groupIds "x_0", "x_0" and "x_1" select only the first field.
     */
    private static boolean isNormalField(FieldWithData fieldWithData, List<FieldWithData> metricFields) {
        return fieldWithData.getField().getFieldType() == FieldType.MEASURE
                // 同一groupId的指标只选择一次
                && metricFields.stream().noneMatch(f -> f.getField().getGroupId().equals(fieldWithData.getField().getGroupId()))
                // 只选择groupId以_0结尾的字段
                && fieldWithData.getField().getGroupId().endsWith("_0");
    }

    /**
     * One click metric per given field, in order. All of them point at the same dimension values,
     * that is, the same data point.
     */
    @NotNull
    private static List<MetricAttributionBean.ClickMetric> createClickMetrics(boolean isDCSubjectId, String modelId, List<FieldWithData> metricFields, List<FieldWithData> dimensionFields) {
        return metricFields.stream().map(metricField -> createClickMetric(isDCSubjectId, modelId, metricField, dimensionFields))
                .collect(Collectors.toList());
    }

    /**
     * Any Number value is converted to a double, and other values leave the metric value null,
     * which later leaves contributions and proportions unset. DC subjects use the field id as the
     * click field id and others use the groupId. The dId is always the field id.
     */
    private static MetricAttributionBean.ClickMetric createClickMetric(boolean isDCSubjectId, String modelId, FieldWithData metricField, List<FieldWithData> dimensionFields) {
        MetricAttributionBean.ClickMetric clickMetric = new MetricAttributionBean.ClickMetric();
        clickMetric.setMetricValue(metricField.getValue() instanceof Number ? (Double) ((Number) metricField.getValue()).doubleValue() : null);

        ClickValue clickValue = new ClickValue();
        String fieldId = isDCSubjectId ? metricField.getField().getId() : metricField.getField().getGroupId();
        clickValue.setFieldId(fieldId);
        clickValue.setdId(metricField.getField().getId());
        List<ClickValueItem> valueItems = dimensionFields.stream()
                .map(FineAttributionCalculationService::createClickValueItem)
                .collect(Collectors.toList());
        clickValue.setValue(valueItems);

        clickMetric.setClickValue(clickValue);
        return clickMetric;
    }

    /**
     * The cast needs a String or null dimension value; another type throws ClassCastException.
     * groupType is the last "_" segment of the groupId: "abc_3" gives "3", and a groupId with no
     * "_" is used whole. dateFormatType is always "0".
     */
    private static ClickValueItem createClickValueItem(FieldWithData dimensionField) {
        ClickValueItem valueItem = new ClickValueItem();
        valueItem.setdId(dimensionField.getField().getId());
        valueItem.setFieldId(dimensionField.getField().getGroupId());
        valueItem.setText((String) dimensionField.getValue());

        Map<String, String> detail = new HashMap<>();
        String[] groupIdParts = dimensionField.getField().getGroupId().split("_");
        detail.put("name", dimensionField.getField().getName());
        detail.put("groupType", groupIdParts[groupIdParts.length - 1]);
        detail.put("dateFormatType", "0");
        valueItem.setDetail(detail);
        return valueItem;
    }


    /**
     * Hands the main metric, model id, authority, schema and combined flag to the DC or non-DC
     * selector. The returned order decides which combinations survive the cap of five.
     */
    private List<FieldCombination> selectAnalysisFields(String mainMetricId, String transferModelId, boolean isDcSubject, ConversationSession session
            , UserAuthority userAuthority, boolean isCombinedField) {
        SubjectSchemaBean schemaBean = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        return analysisFieldCombinationsSelectorBeans.getBean(isDcSubject).select(mainMetricId, transferModelId, userAuthority, schemaBean, isCombinedField);
    }

    /**
     * 帮助类，用于封装字段和其对应的值
     */
    @Data
    @AllArgsConstructor
    private static class FieldWithData {
        /**
         * A chart field paired with its first-row value, so sorting and splitting fields keeps
         * each value with its field.
         */
        private Field field;
        private Object value;
    }
}
