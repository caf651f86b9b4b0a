/*
 * Builds dimension-attribution tables for an earlier conversation query. It reloads the query's
 * first resolved chart and intention, builds two explain requests (a top group and a bottom group
 * of 20 rows each), runs both inside the subject's edit session, turns the explained rows into
 * sorted tables and stores them in the session history snapshot. Fluctuation attribution scores
 * each row by contribution: the row's fluctuation divided by the clicked total, after re-querying
 * the first and last periods for each dimension combination. Other attribution types score each
 * row by group proportion: the row's value divided by the clicked metric value. Each request bean
 * is assembled from the field combinations a selector picks, an explain setting, extra sources,
 * and click metrics read from the chart's first data row. On any failure the error is written to
 * the snapshot and rethrown.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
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
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.intent.base.DataType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.attribution.AnalysisFieldCombinationsSelector;
import com.solberix.plugin.conversation.attribution.FieldCombination;
import com.solberix.plugin.conversation.auth.ConversationAuthContextHelper;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCBeanCombination;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionTableDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.exception.AIAttributionEmptyDataException;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only the five service references looked up in the constructor. All per-request data
 * travels through method arguments and local AtomicReference holders.
 */
@AutoBind
public class FineAttributionCalculationService implements AttributionCalculationService {

    /**
     * The sign of a limit selects the query direction and its absolute value is the row count.
     * buildExplainSetting turns +20 into a top-20 setting and this negative constant into a
     * bottom-20 setting.
     */
    public static final int TOP_N_LIMIT_COUNT = 20;
    public static final int BOTTOM_N_LIMIT_COUNT = -20;
    private final ConversationSessionSubjectService conversationSessionSubjectService;
    private final ConversationCalculationService conversationCalculationService;

    /**
     * Holds two selectors keyed by a boolean. selectAnalysisFields picks one with
     * getBean(isDcSubject), so DC and non-DC subjects choose their analysis fields differently.
     */
    private final DCBeanCombination<AnalysisFieldCombinationsSelector> analysisFieldCombinationsSelectorBeans;
    private final ConversationSessionHistoryService sessionHistoryService;
    private final ConversationSessionService sessionService;

    /**
     * Dependencies are resolved from ConversationContext when the object is constructed rather
     * than passed in. Every call on the instance then reuses these same references.
     */
    public FineAttributionCalculationService() {
        this.conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
        this.conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
        this.analysisFieldCombinationsSelectorBeans = ConversationContext.getDCBeanCombination(AnalysisFieldCombinationsSelector.class);
        this.sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
    }

    /**
     * 获取归因分析结果，返回结果按照处理逻辑分为4种情况：
     *
     * 波动归因:
     * 1. 波动值 < 0, Top 组升序
     * 2. 波动值 >= 0, Top 组降序
     *
     * 普通归因:
     * 1. 分析的指标值 <= 0, Top 组降序
     * 2. 分析的指标值 > 0，Top 组降序
     *
     */
    @Override
    public AttributionSortedTablesDTO getAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority) {
        // The session and round are looked up outside the try block. A missing round throws
        // AIQueryHistoryRoundNotFoundException without writing an error snapshot.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);

        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));

        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            // 查询解释计算需要最初的图表 widget 以及意图
            WidgetBean widgetBean = historyRound.getResolvedCharts().get(0).getWidgetBean();
            // Index 0 requires at least one resolved chart. An empty list throws inside the try
            // block, so the error is still recorded in the snapshot.
            Intention intention = historyRound.getResolvedCharts().get(0).getIntention();

            // 通过 Intention 判断波动归因还是普通归因
            AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
            // A null type means the intention does not resolve to an attribution type. The
            // RuntimeException is caught below, saved to the snapshot and rethrown.
            if (Objects.isNull(attributionType)) {
                throw new RuntimeException("Not support attribution type in intention");
            }

            // This helper-derived modelId is used to build both request beans, including the DC
            // field-id prefixes and the model filter in the explain setting.
            String modelId = AttributionResultHelper.getModelId(subjectSessionInfo, historyRound);

            // The BIResult cached on the history round is preferred. Otherwise the query is
            // recalculated and its last result is used; an empty recalculation yields null, which
            // buildClickMetric later rejects with IllegalArgumentException because null is not a
            // VanChart.
            Optional<BIResult> historyPreviewResultOptional = conversationSession.getHistoryRoundBIResult(queryId, null);
            BIResult biPreviewResult = historyPreviewResultOptional
                    .orElseGet(() -> {
                        List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
                        return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
                    });

            // Identifies the subject edit session that executeEventWithEditSession opens for the
            // two explain queries below.
            SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(
                    userAuthority,
                    subjectSessionInfo.getSubjectId(),
                    subjectSessionInfo.getEditSession().getEditKeyId(),
                    subjectSessionInfo.getEditSession().getEditSessionId());

            // Resolved from the first calculation in the intention. Both the top and bottom beans
            // pass it to the field selector.
            String mainMetricId = getMainMetricId(intention, modelId, subjectSessionInfo);
            boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
            // Always true for non-fluctuation attribution. For fluctuation it is false only when
            // the chart's fluctuation value is a negative Double.
            boolean isDescTables = isIsDescTables(isFluctuation, biPreviewResult);

            // ================= Top20 (数值降序或波动值升序) =================
            AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult = new AtomicReference<>();
            // Worked case: when descending, the top bean gets +20 (top 20) and the bottom bean
            // gets −20 (bottom 20). When the fluctuation is negative the signs swap, so the Top
            // table is filled from the bottom-20 query.
            int topN = isDescTables ? TOP_N_LIMIT_COUNT : BOTTOM_N_LIMIT_COUNT;
            // The final false tells the selector that this is single-dimension attribution. The
            // combined variant below passes true instead.
            MetricAttributionBean top20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, subjectSessionInfo, intention, biPreviewResult, topN, userAuthority, isFluctuation, false);

            // ================= Bottom20 (数值升序或波动值降序) =================
            AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult = new AtomicReference<>();
            int bottomN = isDescTables ? BOTTOM_N_LIMIT_COUNT : TOP_N_LIMIT_COUNT;
            MetricAttributionBean bottom20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, subjectSessionInfo, intention, biPreviewResult, bottomN, userAuthority, isFluctuation, false);

            // =============== 执行请求查询，获取解释的具体数据 ===============
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                        // 一口气请求 Top 20 和 Bottom 20
                        top20AttributionResult.set(calculateAttribution(top20MetricAttributionBean, historyRound.getModelId(), userAuthority, intention, subjectSessionInfo, attributionType));
                        // The model id passed to calculateAttribution comes straight from the
                        // history round. The fluctuation path uses it when it re-queries the start
                        // and end periods, while the beans themselves were built with the helper's
                        // modelId.
                        bottom20AttributionResult.set(calculateAttribution(bottom20MetricAttributionBean, historyRound.getModelId(), userAuthority, intention, subjectSessionInfo, attributionType));
                    }, sessionOpenInfo
            );
            // ==================== 构造返回的 AttributionTablesDTO ====================
            AttributionSortedTablesDTO attributionSortedTablesDTO = buildAttributionSortedTablesDTO(biPreviewResult, attributionType, top20AttributionResult, subjectSessionInfo, isFluctuation, bottom20AttributionResult);

            // =============== 保存到 snapshot ===============
            historyRound.setDimensionAttributionTablesDTO(attributionSortedTablesDTO);
            // The in-memory round was updated on the line above. This call persists the same DTO
            // under the dimension-attribution tab, so later reads can reuse it.
            sessionHistoryService.updateAttributionTableSnapshot(chatSessionId, queryId, attributionSortedTablesDTO, AttributionTabType.DIMENSION_ATTRIBUTION);

            return attributionSortedTablesDTO;
        } catch (Exception e) {
            // Catches every exception, converts it into an error code and message, saves them to
            // the snapshot, and rethrows the original exception. Rethrowing a caught Exception
            // needs no throws clause here because the try body throws only unchecked exceptions.
            FineLoggerFactory.getLogger().error("get attribution tables error", e);
            // 保存异常到 snapshot
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveHistorySnapshotError(chatSessionId, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * 获取组合维度归因
     *
     * 与单维度归因的差别在于分析字段按组合维度选取，结果保存为组合维度归因的 snapshot
     */
    @Override
    public AttributionSortedTablesDTO getCombinedDimensionAttributionTables(String queryId, String chatSessionId, UserAuthority userAuthority) {

        // Same pipeline as getAttributionTables, with three differences. The attribution type is
        // resolved after the main metric, isCombinedField is true, and the result is stored on the
        // round and in the snapshot as combination attribution.
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId)
                .orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));

        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            // 查询解释计算需要最初的图表 widget 以及意图
            WidgetBean widgetBean = historyRound.getResolvedCharts().get(0).getWidgetBean();
            Intention intention = historyRound.getResolvedCharts().get(0).getIntention();

            String modelId = AttributionResultHelper.getModelId(subjectSessionInfo, historyRound);

            Optional<BIResult> historyPreviewResultOptional = conversationSession.getHistoryRoundBIResult(queryId, null);
            BIResult biPreviewResult = historyPreviewResultOptional
                    .orElseGet(() -> {
                        List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
                        return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
                    });

            SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(
                    userAuthority,
                    subjectSessionInfo.getSubjectId(),
                    subjectSessionInfo.getEditSession().getEditKeyId(),
                    subjectSessionInfo.getEditSession().getEditSessionId());

            String mainMetricId = getMainMetricId(intention, modelId, subjectSessionInfo);

            AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
            if (Objects.isNull(attributionType)) {
                throw new RuntimeException("Not support attribution type in intention");
            }
            boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;

            // 归因结果需要同时展示 Top20 和 Bottom20，波动值为负时 Top 组改为升序
            boolean isDescTables = isIsDescTables(isFluctuation, biPreviewResult);

            // ================= Top20 (数值降序或波动值升序) =================
            AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult = new AtomicReference<>();
            int topN = isDescTables ? TOP_N_LIMIT_COUNT : BOTTOM_N_LIMIT_COUNT;
            // Passing true lets the selector build combined field groups instead of single
            // dimensions. Everything else about the top bean matches the single-dimension path.
            MetricAttributionBean top20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, subjectSessionInfo, intention, biPreviewResult, topN, userAuthority, isFluctuation, true);

            // ================= Bottom20 (数值升序或波动值降序) =================
            AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult = new AtomicReference<>();
            int bottomN = isDescTables ? BOTTOM_N_LIMIT_COUNT : TOP_N_LIMIT_COUNT;
            MetricAttributionBean bottom20MetricAttributionBean = buildMetricAttribution(mainMetricId, widgetBean, modelId, subjectSessionInfo, intention, biPreviewResult, bottomN, userAuthority, isFluctuation, true);

            // =============== 执行请求查询，获取解释的具体数据 ===============
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                        // 一口气请求 Top20/Bottom20 的数据
                        top20AttributionResult.set(calculateAttribution(top20MetricAttributionBean, historyRound.getModelId(), userAuthority, intention, subjectSessionInfo, attributionType));
                        // Runs with the same edit session and history-round model id as the
                        // single-dimension method, so both tabs are computed against the same
                        // data.
                        bottom20AttributionResult.set(calculateAttribution(bottom20MetricAttributionBean, historyRound.getModelId(), userAuthority, intention, subjectSessionInfo, attributionType));
                    }, sessionOpenInfo
            );

            // ==================== 构造返回的 AttributionTablesDTO ====================
            AttributionSortedTablesDTO attributionSortedTablesDTO = buildAttributionSortedTablesDTO(biPreviewResult, attributionType, top20AttributionResult, subjectSessionInfo, isFluctuation, bottom20AttributionResult);

            // =============== 保存到 snapshot ===============
            historyRound.setCombinationAttributionTablesDTO(attributionSortedTablesDTO);
            // Written under the COMBINATION_ATTRIBUTION tab, so it does not overwrite the
            // single-dimension snapshot saved by the other method.
            sessionHistoryService.updateAttributionTableSnapshot(chatSessionId, queryId, attributionSortedTablesDTO, AttributionTabType.COMBINATION_ATTRIBUTION);

            return attributionSortedTablesDTO;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get combined dimension attribution tables error", e);
            // 保存异常到 snapshot
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveHistorySnapshotError(chatSessionId, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    @NotNull
    public static AttributionSortedTablesDTO buildAttributionSortedTablesDTO(BIResult biPreviewResult, AttributionType attributionType, AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult, ConversationSubjectSessionInfo subjectSessionInfo, boolean isFluctuation, AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult) {
        List<AttributionTableDTO> descAttributionTableDTOS = new ArrayList<>();
        List<AttributionTableDTO> ascAttributionTableDTOS = new ArrayList<>();
        List<String> metricNameHeaders = getMetricNameHeaders(biPreviewResult, attributionType);

        // ============= 在 Top 得到的结果按照分组的字段 ID 构造表格 =============
        top20AttributionResult.get().stream().collect(Collectors.groupingBy(AttributionTableRowDataDTO::getFieldIds, LinkedHashMap::new, Collectors.toList()))
                .forEach((fieldIds, rowDataList) -> {
                    // isDesc=true makes buildAttributionTable sort this group by contribution or
                    // group proportion from largest to smallest.
                    AttributionTableDTO attributionTableDTO = buildAttributionTable(fieldIds, rowDataList, subjectSessionInfo, isFluctuation, true);
                    attributionTableDTO.setHeaders(metricNameHeaders);
                    descAttributionTableDTOS.add(attributionTableDTO);
                });

        // ============= 在 Bottom 得到的结果按照分组的字段 ID 构造表格 =============
        bottom20AttributionResult.get().stream().collect(Collectors.groupingBy(AttributionTableRowDataDTO::getFieldIds, LinkedHashMap::new, Collectors.toList()))
                .forEach((fieldId, rowDataList) -> {
                    // isDesc=false sorts the bottom group from smallest to largest, so both lists
                    // open with their most extreme rows.
                    AttributionTableDTO attributionTableDTO = buildAttributionTable(fieldId, rowDataList, subjectSessionInfo, isFluctuation, false);
                    attributionTableDTO.setHeaders(metricNameHeaders);
                    ascAttributionTableDTOS.add(attributionTableDTO);
                });

        AttributionSortedTablesDTO attributionSortedTablesDTO = new AttributionSortedTablesDTO();
        attributionSortedTablesDTO.setDescTables(descAttributionTableDTOS);
        attributionSortedTablesDTO.setAscTables(ascAttributionTableDTOS);
        // The attribution type travels with the tables, which tells a reader of the DTO whether
        // the rows carry contributions or group proportions.
        attributionSortedTablesDTO.setAttributionType(attributionType);
        return attributionSortedTablesDTO;
    }

    /**
     * Only the fluctuation case can return false. It scans the chart's field names for one
     * containing "波动值" and reads that field's first row. The first negative Double found ends the
     * scan; values that are not Double never change the result.
     */
    private boolean isIsDescTables(boolean isFluctuation, BIResult biPreviewResult) {
        boolean isDescTables = true;
        if (isFluctuation) {
            // The chart data is requested with the fixed Locale.CHINA, and the name test below
            // matches Chinese text.
            ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(biPreviewResult, null, Locale.CHINA);
            List<String> fieldNames = chartDataBean.getFieldNames();
            for (int i = 0; i < fieldNames.size(); i++) {
                String fieldName = fieldNames.get(i);
                if (fieldName != null && fieldName.contains("波动值")) {
                    // Only row 0 is read, which is the same row buildClickMetric uses for the
                    // clicked values.
                    Object value = chartDataBean.getFieldData().get(i).get(0);
                    if (value instanceof Double && ((Double) value) < 0) {
                        // 波动值小于 0 时 Top 组按升序展示
                        isDescTables = false;
                        break;
                    }
                }
            }
        }
        return isDescTables;
    }

    /**
     * Only the first calculation is used. An empty list throws RuntimeException, and a metric that
     * is not a MetricModel fails the cast with ClassCastException.
     */
    private static String getMainMetricId(Intention intention, String modelId, ConversationSubjectSessionInfo subjectSessionInfo) {
        List<Calculation> calculationList = intention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        MetricModel parentMetric = (MetricModel) calculation.getMetric();
        // 根据 transferModelId 找到主指标的字段 ID
        return AttributionResultHelper.getFieldIdByTransferModelId(modelId, subjectSessionInfo, parentMetric);
    }

    @NotNull
    private static List<String> getMetricNameHeaders(BIResult biPreviewResult, AttributionType attributionType) {
        List<String> metricNameHeaders = new ArrayList<>();
        if (biPreviewResult instanceof VanChartPreviewResult) {
            Map<String, Object[]> domains = ((VanChartPreviewResult) biPreviewResult).getDomains();
            if (CollectionUtils.isNotEmpty(domains.values())) {
                Object[] objects = domains.values().stream()
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("No domain found in VanChartPreviewResult"));
                Arrays.stream(objects)
                        .map(Object::toString)
                        .map(headerName -> {
                            if (headerName.contains("-")) {
                                String extractNonUUIDParts = ConversationStringHelper.extractNonUUIDParts(headerName);
                                // The last character of the extracted text is always dropped. An
                                // empty extraction would make substring(0, -1) throw
                                // StringIndexOutOfBoundsException.
                                headerName = extractNonUUIDParts.substring(0, extractNonUUIDParts.length() - 1);
                            }
                            return headerName;
                        })
                        .forEach(metricNameHeaders::add);
            }
        }

        switch (attributionType) {
            case FLUCTUATION:
                // Fluctuation keeps every domain header and appends the contribution column. For
                // example, [A, B] becomes [A, B, 贡献度].
                metricNameHeaders.add("贡献度");
                break;
            case SINGLE_DATE:
            case SINGLE_DIMENSION:
                // 普通归因需要展示组内占比
                // 只保留第一个和最后一个表头，分别作为指标值以及组内占比展示
                metricNameHeaders.add("组内占比");
                List<String> finalMetricNameHeaders = new ArrayList<>();
                // Worked case: [A, B] plus 组内占比 gives [A, 组内占比]. With no domain headers the list
                // holds only 组内占比, so both entries become 组内占比.
                finalMetricNameHeaders.add(metricNameHeaders.get(0));
                finalMetricNameHeaders.add(metricNameHeaders.get(metricNameHeaders.size() - 1));
                metricNameHeaders = finalMetricNameHeaders;
                break;
            default:
                // Any other type returns an empty list, so its tables carry no headers.
                return Collections.emptyList();
        }
        return metricNameHeaders;
    }

    /**
     * 根据一行行的数据构造归因分析表
     */
    @NotNull
    private static AttributionTableDTO buildAttributionTable(List<String> fieldIds, List<AttributionTableRowDataDTO> rowDataList, ConversationSubjectSessionInfo subjectSessionInfo, boolean isFluctuation, boolean isDesc) {
        AttributionTableDTO attributionTableDTO = new AttributionTableDTO();

        // For DC subjects the explain field ids carry a model prefix. subFieldId strips that
        // prefix before the schema lookup.
        boolean isDCSubject = ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId());
        List<String> originFieldIds = fieldIds.stream().map(fieldId -> subFieldId(isDCSubject, fieldId)).collect(Collectors.toList());

        // Any id missing from the subject schema throws, and the whole attribution request fails.
        List<TableFieldDataBean> tableFieldDataBeans = originFieldIds.stream().map(fieldId -> subjectSessionInfo.getSchemaBean().findFieldDataBeanByFieldId(fieldId)
                .orElseThrow(() -> new RuntimeException("fieldId " + fieldId + " not found in subject schema"))).collect(Collectors.toList());

        List<String> dimensionNameList = tableFieldDataBeans.stream().map(tableFieldDataBean -> tableFieldDataBean.getFieldData().getField().getTransferName()).collect(Collectors.toList());
        // Tables not found in the schema are skipped rather than reported, so this list can be
        // shorter than dimensionNames.
        List<String> tableNames = tableFieldDataBeans.stream().map(tableFieldDataBean -> subjectSessionInfo.getSchemaBean().findTableByTableId(tableFieldDataBean.getTableId())).filter(Optional::isPresent).map(Optional::get).map(TableSchemaBean::getTableName).collect(Collectors.toList());
        attributionTableDTO.setTableNames(tableNames);
        attributionTableDTO.setDimensionNames(dimensionNameList);

        // Rows with a null contribution are removed before sorting, because Comparator.comparing
        // throws NullPointerException on null keys. Example: contributions 0.5, −0.2 and 0.1 sort
        // descending as 0.5, 0.1, −0.2.
        if (isFluctuation) {
            Comparator<AttributionTableRowDataDTO> comparator = isDesc
                    ? Comparator.comparing(AttributionTableRowDataDTO::getContribution).reversed()
                    : Comparator.comparing(AttributionTableRowDataDTO::getContribution);

            attributionTableDTO.setTableRows(
                    rowDataList.stream()
                            .filter(row -> row.getContribution() != null)
                            .sorted(comparator)
                            .collect(Collectors.toList())
            );
        } else {
            // Same rule for group proportion. A row keeps a null proportion when the clicked
            // metric value was null or zero, and such a row is dropped here.
            Comparator<AttributionTableRowDataDTO> comparator = isDesc
                    ? Comparator.comparing(AttributionTableRowDataDTO::getGroupProportion).reversed()
                    : Comparator.comparing(AttributionTableRowDataDTO::getGroupProportion);
            attributionTableDTO.setTableRows(
                    rowDataList.stream()
                            .filter(row -> row.getGroupProportion() != null)
                            .sorted(comparator)
                            .collect(Collectors.toList())
            );
        }
        return attributionTableDTO;
    }

    // -------------------- 上面是返回的 Table 最终构造 --------------------

    /**
     * 计算一个 MetricAttributionBean 对应的表数据结果。
     */
    public List<AttributionTableRowDataDTO> calculateAttribution(MetricAttributionBean metricAttributionBean, String modelId, UserAuthority userAuthority, Intention intention, ConversationSubjectSessionInfo subjectSessionInfo, AttributionType attributionType) {
        // The helpers append to this list. It stays empty when the explain result has no usable
        // rows, which leads to empty tables rather than an error.
        List<AttributionTableRowDataDTO> rowDataDTOS = new ArrayList<>();
        List<MetricAttributionBean.ClickMetric> clickMetrics = metricAttributionBean.getClickMetrics();
        if (attributionType == AttributionType.FLUCTUATION) {
            // 波动归因
            // 1. 根据点击值请求解释结果
            // 2. 查询起止两段的数据，并且拼接维度
            // 3. 计算贡献度 = 分组波动值 / 总波动值
            handleFluctuationContribution(metricAttributionBean, userAuthority, modelId, clickMetrics, rowDataDTOS, intention, subjectSessionInfo);
        } else {
            // Dot 归因
            // 组内占比 = 分组值的指标值 / 当前点击指标值
            handleDotGroupProportion(metricAttributionBean, userAuthority, clickMetrics, rowDataDTOS);
        }
        return rowDataDTOS;
    }

    private void handleFluctuationContribution(MetricAttributionBean requestBean, UserAuthority userAuthority, String modelId, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS, Intention intention, ConversationSubjectSessionInfo subjectSessionInfo) {
        // Fluctuation requires exactly one click metric; any other count throws before a query is
        // made. buildClickMetric produces one click metric per fluctuation field, so the chart
        // must carry exactly one such field.
        if (requestBean.getClickMetrics().size() != 1) {
            throw new RuntimeException("Fluctuation click value size must be 3");
        }
        // =============== 获取当前点击的指标值 ===============
        // 请求只包含单个点击指标，所以这里也是以单个指标值来计算的
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);

        // The denominator for every contribution is the clicked point's fluctuation value, read
        // from the chart's first row.
        Double fluctuationSum = clickMetrics.get(0).getMetricValue();

        // A Java assert is evaluated only when assertions are enabled. Here the size already
        // equals the click-metric count checked above, which is one.
        assert widgetExplainFullResults.size() == 1;

        // step 1: 查询起始两段的数据 Map
        // =============== 把查询起始两段的数据构造成 fieldId 和 Enum value 到指标值的 Map ===============
        Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap = new HashMap<>();
        Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap = new HashMap<>();
        WidgetExplainFullResult widgetExplainFullResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> explainFullResultList = widgetExplainFullResult.getList();
        // Returns with rowDataDTOS still empty, so the caller builds empty tables instead of
        // failing.
        if (explainFullResultList.isEmpty()) {
            FineLoggerFactory.getLogger().error("WidgetExplainFullResult list is empty, cannot handle fluctuation contribution");
            return;
        }
        WidgetExplainResult result = explainFullResultList.get(0);
        if (!(result instanceof WidgetTopExplainResult)) {
            FineLoggerFactory.getLogger().error("WidgetExplainResult is not WidgetExplainFullResult, cannot handle fluctuation contribution");
            return;
        }
        WidgetTopExplainResult fluctuationWidgetResult = (WidgetTopExplainResult) result;
        List<WidgetTopExplainResultItem> topExplainResultItems = fluctuationWidgetResult.getList();

        // With no top items there is nothing to re-query and no rows to build.
        if (topExplainResultItems.isEmpty()) {
            return;
        }
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        // Issues one preview query per top item. Each query fills the pre and current maps under
        // that item's joined dimension-id key.
        for (WidgetTopExplainResultItem widgetTopExplainResult : topExplainResultItems) {
            calculateDimensionValueAndMetricValueMap(userAuthority, intention, subjectSessionInfo, modelId, widgetTopExplainResult, schemaBean, preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap);
        }

        // step 2: 拼接维度返回解释结果
        WidgetExplainFullResult fluctuationResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> fluctuationResultList = fluctuationResult.getList();
        for (WidgetExplainResult widgetExplainResult : fluctuationResultList) {

            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                WidgetTopExplainResult topExplainResult = (WidgetTopExplainResult) widgetExplainResult;
                List<WidgetTopExplainResultItem> topExplainResultList = topExplainResult.getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : topExplainResultList) {
                    concatFluctuationRows(rowDataDTOS, widgetTopExplainResultItem, preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap, fluctuationSum, ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId()));
                }
            }
        }
    }

    private void calculateDimensionValueAndMetricValueMap(UserAuthority userAuthority, Intention intention, ConversationSubjectSessionInfo subjectSessionInfo, String modelId, WidgetTopExplainResultItem widgetTopExplainResult, SubjectSchemaBean schemaBean, Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap, Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap) {
        // The fields are resolved in the explain item's order, so field i lines up with column i
        // of filterValues.
        List<TableFieldDataBean> dimensionTableFieldDataBeanList = getDimensionTableFieldDataBeanList(schemaBean, widgetTopExplainResult, ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId()));

        // 每行的值按字段顺序排列，这里按列收集为过滤值
        List<WidgetTopExplainResultItemRow> rows = widgetTopExplainResult.getRows();
        List<List<String>> filterValues = new ArrayList<>();

        // Transposes rows into columns. Example: rows [north, A] and [south, B] give [[north,
        // south], [A, B]]. The column count comes from the first row, so every row must have at
        // least that many values. With no rows no query runs and this combination gets no map
        // entry.
        if (!rows.isEmpty() && !rows.get(0).getValues().isEmpty()) {
            int size = rows.get(0).getValues().size();
            for (int i = 0; i < size; i++) {
                List<String> values = new ArrayList<>();
                for (WidgetTopExplainResultItemRow row : rows) {
                    Object value = row.getValues().get(i);
                    values.add(value == null ? null : value.toString());
                }
                filterValues.add(values);
            }

            // The new intention groups by these dimensions and restricts the first one to the
            // explained values.
            Intention newIntention = buildCalculatedIntention(intention, schemaBean, dimensionTableFieldDataBeanList, filterValues);

            DateRange dateRange = newIntention.getDate_range_list().get(0);
            DimensionModel dateDimension = dateRange.getDimension();
            // The date dimension of the first date range is resolved through its table name and
            // field name. A missing table or field throws RuntimeException.
            TableFieldDataBean dateTableField = schemaBean.findTableByTableName(dateDimension.getDefault_table())
                    .orElseThrow(() -> new RuntimeException("Table not found in subject schema, table name: " + dateDimension.getDefault_table()))
                    .findFieldByName(dateDimension.getTable_field())
                    .orElseThrow(() -> new RuntimeException("Field not found in subject schema, field name: " + dateDimension.getTable_field()));

            // 查询获取起始日期对应的值的表数据
            BIResult previewResultInSession = conversationCalculationService.getPreviewResultInSession(newIntention, subjectSessionInfo, userAuthority, modelId);
            // The cast requires the preview to be a VanChartPreviewResult; any other result type
            // throws ClassCastException.
            setUpMetricValueToMap(preFieldIdAndFieldEnumToMetricValueMap, currentFieldIdAndFieldEnumToMetricValueMap, ((VanChartPreviewResult) previewResultInSession), dimensionTableFieldDataBeanList, dateTableField);
        }
    }

    @NotNull
    private static Intention buildCalculatedIntention(Intention intention, SubjectSchemaBean schemaBean, List<TableFieldDataBean> dimensionTableFieldDataBeanList, List<List<String>> filterValues) {
        // Creates one DimensionModel and one IN filter per dimension field. Filter i takes
        // filterValues.get(i), so there must be at least as many value columns as dimension
        // fields.
        List<DimensionModel> dimensionModelList = new ArrayList<>();
        List<DimensionFilter> dimensionFilterList = new ArrayList<>();
        for (int i = 0; i < dimensionTableFieldDataBeanList.size(); i++) {
            TableFieldDataBean tableFieldDataBean = dimensionTableFieldDataBeanList.get(i);
            TableFieldInfo fieldInfo = tableFieldDataBean.getFieldData().getField();
            TableSchemaBean tableSchemaBean = schemaBean.findTableByTableId(tableFieldDataBean.getTableId()).orElseThrow(() -> new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId()));

            DimensionModel dimensionModel = new DimensionModel(fieldInfo.getName(), fieldInfo.getTransferName(), tableSchemaBean.getTableName(), false, Collections.emptyList(), Collections.emptyMap(), 0);
            dimensionModelList.add(dimensionModel);

            DimensionFilter dimensionFilter = new DimensionFilter(dimensionModel, "IN", dimensionModel.getDisplay_mention(), DataType.STRING, filterValues.get(i), 1);
            dimensionFilterList.add(dimensionFilter);
        }

        // 保证只取一个
        if (!dimensionFilterList.isEmpty()) {
            // Only the first dimension's IN filter is kept. For a combination [region, product],
            // both become grouping dimensions but only region is restricted to the explained
            // values.
            dimensionFilterList = Collections.singletonList(dimensionFilterList.get(0));
        }

        // The original filters are copied into a new list, so the intention's own filter list is
        // not modified. The extra filter is then appended.
        List<DimensionFilter> originDimensionFilters = new ArrayList<>(intention.getDimension_filter_list());
        originDimensionFilters.addAll(dimensionFilterList);

        return IntentionUtils.copyIntentWithNewDimensionFiltersAndDimensions(intention, originDimensionFilters, dimensionModelList);

    }

    private void setUpMetricValueToMap(Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap, Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap, VanChartPreviewResult previewResultInSession, List<TableFieldDataBean> dimensionFieldDataBeanList, TableFieldDataBean dateTableField) {
        // Reads only the first geom's data model. Its fields are matched below by groupId.
        Geom[] geoms = previewResultInSession.getGeoms();
        VanDataModelProvider dataModel = geoms[0].getDataModel();
        List<Field> fields = dataModel.getFields();

        // step 4: 在 Fields 中找到维度的 Index、当前查询指标的 Index、日期维度的 Index
        List<Integer> dimensionFieldIndexList = new ArrayList<>();
        int metricFieldIndex = -1;
        int dateFieldIndex = -1;
        List<String> dimensionFieldIds = dimensionFieldDataBeanList.stream().map(field -> field.getFieldData().getField().getId()).collect(Collectors.toList());
        // The key joins the stripped dimension ids with "-"; for example, [f1, f2] becomes
        // "f1-f2". concatFluctuationRows builds the same key to look the maps up.
        String dimensionFieldsKey = StringUtils.join(dimensionFieldIds, "-");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            String groupId = field.getGroupId();
            // Matching is by substring containment of any dimension id in the groupId.
            if (dimensionFieldIds.stream().anyMatch(groupId::contains)) {
                dimensionFieldIndexList.add(i);
            }
            if (field.getFieldType() == FieldType.MEASURE) {
                // When several measure fields exist, the last one wins.
                metricFieldIndex = i;
            }
            if (groupId.contains(dateTableField.getFieldData().getField().getId())) {
                dateFieldIndex = i;
            }
        }

        // Every dimension must match exactly one field, and a measure and the date field must both
        // be found; otherwise this throws.
        if (dimensionFieldIndexList.size() != dimensionFieldDataBeanList.size() || metricFieldIndex == -1 || dateFieldIndex == -1) {
            throw new RuntimeException("Dimension field or metric field or date field not found in VanChartPreviewResult fields");
        }

        // step 5: 把 Map 需要的数据结构准备齐，fieldId + FieldEnum value To 指标值
        List<List<Object>> colData = dataModel.getColData();

        // The row count is taken from the first dimension column. The date and metric columns are
        // indexed with the same row positions.
        int rowSize = colData.get(dimensionFieldIndexList.stream().findFirst()
                .orElseThrow(() -> new RuntimeException("Dimension field not found in VanChartPreviewResult fields"))).size();
        List<String> dimensionFieldsNameWithDelimiter = getDimensionFieldsNameWithDelimiter(rowSize, dimensionFieldIndexList, colData);
        // Every date cell is converted with toString, so a null date cell throws
        // NullPointerException here.
        List<String> dateFieldValues = colData.get(dateFieldIndex).stream().map(Object::toString).collect(Collectors.toList());
        List<Object> metricFieldValues = colData.get(metricFieldIndex);

        // 将 dateFieldValues 中相同的值索引放在一起
        Map<String, List<Integer>> dateEnumToIndexMap = new HashMap<>();
        for (int i = 0; i < dateFieldValues.size(); i++) {
            String dateValue = dateFieldValues.get(i);
            if (StringUtils.isNotBlank(dateValue)) {
                // Blank dates are not grouped, and rows that carry them never match the start or
                // end date below.
                dateEnumToIndexMap.computeIfAbsent(dateValue, k -> new ArrayList<>()).add(i);
            }
        }
        // 只有一个日期值时不满足波动归因的要求
        if (dateEnumToIndexMap.size() >= 2) {
            // Dates are compared as Long values, so non-numeric date text throws
            // NumberFormatException. Example: keys 202312, 202301 and 202306 give a start of
            // 202301 and an end of 202312; the middle period is ignored.
            List<String> sortedList = dateEnumToIndexMap.keySet().stream()
                    .sorted((o1, o2) -> Long.valueOf(o1).compareTo(Long.parseLong(o2)))
                    .collect(Collectors.toList());

            String preDate = sortedList.get(0);
            String currentDate = sortedList.get(sortedList.size() - 1);

            Map<String, Double> preDateFieldEnumToMetricValueMap = new HashMap<>();
            Map<String, Double> currentDateFieldEnumToMetricValueMap = new HashMap<>();
            // If two rows share the same dimension key and date, the later row overwrites the
            // earlier one. A metric that is not a Number is stored as null.
            for (int i = 0; i < dimensionFieldsNameWithDelimiter.size(); i++) {
                String date = dateFieldValues.get(i);
                String dimensionFieldsValue = dimensionFieldsNameWithDelimiter.get(i);
                Object metricFieldValueObject = metricFieldValues.get(i);
                Double metricValue = metricFieldValueObject instanceof Number ? ((Number) metricFieldValueObject).doubleValue() : null;
                if (StringUtils.equals(date, preDate)) {
                    preDateFieldEnumToMetricValueMap.put(dimensionFieldsValue, metricValue);
                } else if (StringUtils.equals(date, currentDate)) {
                    currentDateFieldEnumToMetricValueMap.put(dimensionFieldsValue, metricValue);
                }
            }
            // Both maps get the same key at the same time, so concatFluctuationRows can read the
            // current map whenever the pre map has an entry. A later top item with the same
            // dimension key replaces the earlier entry.
            preFieldIdAndFieldEnumToMetricValueMap.put(dimensionFieldsKey, preDateFieldEnumToMetricValueMap);
            currentFieldIdAndFieldEnumToMetricValueMap.put(dimensionFieldsKey, currentDateFieldEnumToMetricValueMap);
        }
    }

    @NotNull
    private static List<String> getDimensionFieldsNameWithDelimiter(int rowSize, List<Integer> dimensionFieldIndexList, List<List<Object>> colData) {
        // Builds one key per row by joining that row's dimension values in column order with "-".
        // A null value becomes an empty part, so north and null give "north-".
        List<String> dimensionFieldsNameWithDelimiter = new ArrayList<>();
        for (int i = 0; i < rowSize; i++) {
            List<String> dimensionFieldValueListInARow = new ArrayList<>();

            for (Integer dimensionIndex : dimensionFieldIndexList) {
                List<Object> objects = colData.get(dimensionIndex);
                Object value = objects.get(i);
                if (value != null) {
                    dimensionFieldValueListInARow.add(value.toString());
                } else {
                    // 空值用空串占位
                    dimensionFieldValueListInARow.add("");
                }
            }
            dimensionFieldsNameWithDelimiter.add(StringUtils.join(dimensionFieldValueListInARow, "-"));
        }
        return dimensionFieldsNameWithDelimiter;
    }

    private static List<TableFieldDataBean> getDimensionTableFieldDataBeanList(SubjectSchemaBean schemaBean, WidgetTopExplainResultItem widgetTopExplainResult, boolean isDCSubject) {
        // Ids are stripped for DC subjects before the lookup, and an unknown id throws
        // RuntimeException. The output keeps the explain field order.
        List<String> fields = widgetTopExplainResult.getFields();
        return fields.stream().map(id -> subFieldId(isDCSubject, id)).map(dimensionFieldId -> schemaBean.findFieldDataBeanByFieldId(dimensionFieldId).orElseThrow(() -> new RuntimeException("Field not found in subject schema, fieldId: " + dimensionFieldId))).collect(Collectors.toList());
    }

    private static String subFieldId(boolean isDCSubject, String id) {
        // DC ids lose everything up to and including the first underscore; for example, "m1_f9"
        // becomes "f9". When there is no underscore, indexOf returns −1 and the whole id is kept.
        return isDCSubject ? id.substring(id.indexOf("_") + 1) : id;
    }

    private static void handleDotGroupProportion(MetricAttributionBean requestBean, UserAuthority userAuthority, List<MetricAttributionBean.ClickMetric> clickMetrics, List<AttributionTableRowDataDTO> rowDataDTOS) {

        // Exactly one full result is required. calculateExplainResults returns one per click
        // metric, so a chart yielding several measure click metrics throws
        // IllegalArgumentException here.
        List<WidgetExplainFullResult> widgetExplainFullResults = calculateExplainResults(requestBean, userAuthority);
        if (widgetExplainFullResults.size() != 1) {
            throw new IllegalArgumentException("metric attribution widgetExplainFullResults size expected 1 , but " + widgetExplainFullResults.size());
        }
        WidgetExplainFullResult widgetExplainFullResult = widgetExplainFullResults.get(0);
        List<WidgetExplainResult> resultList = widgetExplainFullResult.getList();
        // 取 clickMetrics 中的第一个元素
        MetricAttributionBean.ClickMetric clickMetric = clickMetrics.get(0);
        Double metricSum = clickMetric.getMetricValue();
        // Only WidgetTopExplainResult entries produce rows; other result types are skipped.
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

    private static List<WidgetExplainFullResult> calculateExplainResults(MetricAttributionBean requestBean, UserAuthority userAuthority) {
        // Sends one explain request per click metric. Each request gets its own clone of the
        // linked widget, while the setting and extra sources are shared across requests.
        List<WidgetExplainFullResult> widgetExplainResults = new ArrayList<>();
        for (MetricAttributionBean.ClickMetric clickMetric : requestBean.getClickMetrics()) {

            WidgetExplainRequestBean widgetExplainRequestBean = new WidgetExplainRequestBean();
            widgetExplainRequestBean.setLinkedWidget(requestBean.getLinkedWidget().clone());
            widgetExplainRequestBean.setClickValue(clickMetric.getClickValue());
            widgetExplainRequestBean.setSetting(requestBean.getSetting());
            widgetExplainRequestBean.setExtraSources(requestBean.getExtraSources());

            try {
                // The executor call runs through ConversationAuthContextHelper, with the user
                // authority passed explicitly.
                WidgetExplainFullResult widgetExplainResult = ConversationAuthContextHelper.executeWithinContext(() -> StableManager.getContext()
                        .getServiceBean(FineWidgetExecutorService.class)
                        .getWidgetExplainResult(widgetExplainRequestBean, userAuthority));
                widgetExplainResults.add(widgetExplainResult);
            } catch (Exception e) {
                // Any failure is wrapped in RuntimeException, which stops the remaining requests.
                throw new RuntimeException(e);
            }
        }
        return widgetExplainResults;
    }

    private static Map<String, Map<String, Double>> getFieldIdAndFieldEnumToMetricValueMap(WidgetExplainFullResult preValueResult) {
        // Keys each inner map by the first field id of the item. Each row contributes its first
        // value (as text) mapped to its target value.
        List<WidgetExplainResult> preValueResultList = preValueResult.getList();
        /**
         * {
         *   "field1Id": {
         *     "field1EnumValue1": 100,
         *     "field1EnumValue2": 200,
         *     ...
         *   },
         *   "field2Id": {
         *     "field2EnumValue1": 50,
         *     "field2EnumValue2": 75,
         *     ...
         *   },
         *   ...
         * }
         *
         */
        Map<String, Map<String, Double>> fieldIdAndEnumToMetricValueMap = new HashMap<>();
        for (WidgetExplainResult widgetExplainResult : preValueResultList) {
            if (widgetExplainResult instanceof WidgetTopExplainResult) {
                List<WidgetTopExplainResultItem> widgetTopExplainResultItems = ((WidgetTopExplainResult) widgetExplainResult).getList();
                for (WidgetTopExplainResultItem widgetTopExplainResultItem : widgetTopExplainResultItems) {
                    String fieldId = widgetTopExplainResultItem.getFields().get(0);
                    Map<String, Double> fieldEnumToMetricValueMap = new HashMap<>();
                    // A later item with the same first field id replaces the earlier inner map.
                    fieldIdAndEnumToMetricValueMap.put(fieldId, fieldEnumToMetricValueMap);
                    List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
                    for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
                        List<Object> values = widgetTopExplainResultItemRow.getValues();
                        // Rows with a null value list, a null first value or a null target value
                        // are skipped.
                        if (Objects.isNull(values)) {
                            continue;
                        }
                        Object value = values.get(0);
                        if (Objects.isNull(value)) {
                            continue;
                        }
                        String fieldEnumValue = value.toString();
                        Double metricValue = widgetTopExplainResultItemRow.getTargetValue();
                        if (Objects.isNull(metricValue)) {
                            continue;
                        }
                        fieldEnumToMetricValueMap.put(fieldEnumValue, metricValue);
                    }
                }
            }
        }
        return fieldIdAndEnumToMetricValueMap;
    }

    private static void concatFluctuationRows(List<AttributionTableRowDataDTO> rowDataDTOS, WidgetTopExplainResultItem widgetTopExplainResultItem, Map<String, Map<String, Double>> preFieldIdAndFieldEnumToMetricValueMap, Map<String, Map<String, Double>> currentFieldIdAndFieldEnumToMetricValueMap, Double fluctuationSum, boolean isDCSubject) {
        // The row keeps the raw explain ids, which may carry the DC prefix. Table grouping and the
        // schema lookup in buildAttributionTable therefore see the prefixed form, while the period
        // maps use the stripped ids.
        List<String> originFieldIds = widgetTopExplainResultItem.getFields();
        List<String> finalFieldIdS = originFieldIds.stream().map(fieldId -> subFieldId(isDCSubject, fieldId)).collect(Collectors.toList());
        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            List<Object> values = widgetTopExplainResultItemRow.getValues();
            // 只保留所有字段都有值的行
            boolean nullValueExist = values.stream().anyMatch(Objects::isNull);
            if (nullValueExist) {
                continue;
            }
            // 当前行的波动值
            Double fluctuationValue = widgetTopExplainResultItemRow.getTargetValue();
            // A row without a fluctuation value cannot get a contribution, so it is skipped.
            if (fluctuationValue == null) {
                continue;
            }

            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO();
            attributionTableRowDataDTO.setFieldIds(originFieldIds);
            attributionTableRowDataDTO.setFluctuation(fluctuationValue);
            attributionTableRowDataDTO.setFieldValues(values);
            String fieldIdsKey = StringUtils.join(finalFieldIdS, "-");
            // The key "f1-f2" has to match the key setUpMetricValueToMap built from the same
            // stripped ids.
            Map<String, Double> fieldEnumToMetricValueMap = preFieldIdAndFieldEnumToMetricValueMap.get(fieldIdsKey);
            if (Objects.isNull(fieldEnumToMetricValueMap)) {
                // 没有起止两段的数据时不展示该行
                continue;
            }
            // Row values are joined the same way getDimensionFieldsNameWithDelimiter joins query
            // cells; for example, [north, A] becomes "north-A". Nulls were excluded above, so
            // toString cannot fail here.
            String valuesKey = values.stream().map(Object::toString).collect(Collectors.joining("-"));
            Double preValue = fieldEnumToMetricValueMap.get(valuesKey);
            // 缺失的值按 0 处理
            attributionTableRowDataDTO.setPreValue(preValue == null ? 0D : preValue);
            // No null check is needed on the outer lookup, because setUpMetricValueToMap fills the
            // pre and current maps for a key together. A group present in only one period shows 0
            // for the other period.
            Double currentValue = currentFieldIdAndFieldEnumToMetricValueMap.get(fieldIdsKey).get(valuesKey);
            attributionTableRowDataDTO.setCurrentValue(currentValue == null ? 0D : currentValue);
            // Contribution is this group's fluctuation divided by the clicked total fluctuation.
            // For example, 30 out of 120 gives 0.25. The sign follows both operands, so a negative
            // total flips the order of the rows.
            // When the clicked total is null or 0, the contribution stays unset, and
            // buildAttributionTable later drops that row.
            if (fluctuationSum != null && fluctuationSum != 0D) {
                attributionTableRowDataDTO.setContribution(fluctuationValue / fluctuationSum);
            }
            rowDataDTOS.add(attributionTableRowDataDTO);
        }

    }

    /**
     * Dot 归因需要组内占比，根据点击的指标值进行组内计算
     * 注意: 仅用于普通的归因分析场景，不适用于波动归因分析
     * */
    private static void concatDotAttributionRow(WidgetTopExplainResultItem widgetTopExplainResultItem, Double metricValue, List<AttributionTableRowDataDTO> rowDataDTOS) {
        List<String> fields = widgetTopExplainResultItem.getFields();
        List<WidgetTopExplainResultItemRow> widgetTopExplainResultItemRows = widgetTopExplainResultItem.getRows();
        // Every explained row is kept here, including rows with null values. Rows that get no
        // group proportion are removed later in buildAttributionTable.
        for (WidgetTopExplainResultItemRow widgetTopExplainResultItemRow : widgetTopExplainResultItemRows) {
            AttributionTableRowDataDTO attributionTableRowDataDTO = new AttributionTableRowDataDTO();
            attributionTableRowDataDTO.setFieldIds(fields);
            attributionTableRowDataDTO.setFieldValues(widgetTopExplainResultItemRow.getValues());
            // 当前行的指标值
            Double currentValue = widgetTopExplainResultItemRow.getTargetValue();
            attributionTableRowDataDTO.setCurrentValue(currentValue);

            // 组内占比 = 当前分组指标值 / 当前点击指标值
            if (metricValue != null && metricValue != 0D) {
                double groupProportion = currentValue == null ? 0D : currentValue / metricValue;
                attributionTableRowDataDTO.setGroupProportion(groupProportion);
            }
            rowDataDTOS.add(attributionTableRowDataDTO);
        }
    }

    /**
     * =============== Dot 与波动分析的 MetricAttributionBean 构造方法 ===============
     * <p>
     * 1. 波动归因，点击值，分组选择
     * 2. Dot 归因，点击值，分组选择
     * 组合维度归因时由字段选择器自动组合分析字段
     */
    public MetricAttributionBean buildMetricAttribution(String mainMetricId, WidgetBean widgetBean, String modelId, ConversationSubjectSessionInfo subjectSessionInfo, Intention intention, BIResult data, int limit, UserAuthority userAuthority, boolean isFluctuation, boolean isCombinedField) {
        // The steps must run in this order. The setting is built from the chosen field
        // combinations, and the extra sources are built from that setting's kept combinations.
        MetricAttributionBean metricAttributionBean = new MetricAttributionBean();
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        boolean isDCSubjectId = ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId());

        // 1. 构造需要被分析的字段组合
        List<FieldCombination> fieldCombinations = selectAnalysisFields(mainMetricId, modelId, isDCSubjectId, subjectSessionInfo, userAuthority, isCombinedField);

        // 2. 构造 LinkedWidget 与 Setting
        metricAttributionBean.setLinkedWidget((TableWidgetBean) widgetBean.clone());
        metricAttributionBean.setSetting(buildExplainSetting(modelId, fieldCombinations, intention, limit, isDCSubjectId));
        // The first field of the first combination decides the table whose engine type is applied
        // to every extra-source measure. An empty selection throws RuntimeException.
        TableFieldDataBean tableFieldDataBean = fieldCombinations.stream()
                .flatMap(fc -> fc.getFields().stream())
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No analysis fields found in subject schema"));
        Optional<TableSchemaBean> tableSchemaBean = schemaBean.findTableByTableId(tableFieldDataBean.getTableId());
        if (!tableSchemaBean.isPresent()) {
            throw new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId());
        }

        // 3. 构造 ExtraSources，例如 extra measures
        metricAttributionBean.setExtraSources(buildExplainExtraSource(metricAttributionBean.getSetting(), fieldCombinations, isDCSubjectId, tableSchemaBean.get().getEngineType(), modelId));

        // 4. 构造 ClickValue
        metricAttributionBean.setClickMetrics(buildClickMetric(isDCSubjectId, modelId, data, isFluctuation, ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        return metricAttributionBean;
    }

    /**
     * 对应 json 属性中的 setting
     * > id: String
     * > type: Integer 对应 json 中的枚举数字
     * > top: Integer
     * > bottom: Integer
     * > fieldCombinationList: List<List<String>> 字段 ID 组合列表
     *
     * @return setting
     */
    public static WidgetExplainSettingBean buildExplainSetting(String modelId, List<FieldCombination> fieldCombinations, Intention intention, int limit, boolean isDCSubject) {
        WidgetExplainSettingBean settingBean = new WidgetExplainSettingBean();
        WidgetExplainSettingItemBean settingItemBean = new WidgetExplainSettingItemBean();
        // Every call gets a new random item id, so the top and bottom requests never share one.
        settingItemBean.setId(UUID.randomUUID().toString());
        // Example: limit 20 sets type 2 with top 20; limit −20 sets type 5 with bottom 20. A limit
        // of 0 takes the first branch with top 0.
        if (limit >= 0) {
            settingItemBean.setType(2);
            settingItemBean.setTop(limit);
        } else {
            settingItemBean.setType(5);
            settingItemBean.setBottom(-limit);
        }
        // Collects the table_field names of the dimensions the intention already filters on.
        List<String> dimensionFilterFields = intention.getDimension_filter_list().stream().map(f -> f.getDimension().getTable_field()).collect(Collectors.toList());
        // Only combinations whose model id equals modelId are kept. modelId must be non-null, or
        // equals is called on null and throws.
        List<List<TableFieldDataBean>> fieldCombinationInSameModel = fieldCombinations.stream()
                .filter(fieldCombination -> {
                    return modelId.equals(fieldCombination.getModelId());
                })
                .map(FieldCombination::getFields)
                .collect(Collectors.toList());

        List<List<String>> fieldCombinationList = new ArrayList<>();
        // 最多取 5 个字段组合
        if (CollectionUtils.isNotEmpty(fieldCombinationInSameModel)) {
            for (List<TableFieldDataBean> tableFieldDataBeans : fieldCombinationInSameModel) {
                // The cap of 5 counts only kept combinations, so combinations skipped for filtered
                // dimensions do not use up a slot.
                if (fieldCombinationList.size() == 5) {
                    break;
                }
                // 过滤掉意图里已被过滤的维度
                boolean filteredDimension = tableFieldDataBeans.stream().anyMatch(f -> dimensionFilterFields.contains(f.getFieldData().getField().getName()));
                if (!filteredDimension) {
                    List<String> combinedFieldIds = tableFieldDataBeans.stream()
                            .map(f -> getFieldId(isDCSubject, f, modelId))
                            .collect(Collectors.toList());
                    fieldCombinationList.add(combinedFieldIds);
                }
            }
        }
        settingItemBean.setFieldCombinationList(fieldCombinationList);
        // The setting always holds exactly one item, which buildExplainExtraSource relies on when
        // it reads item 0.
        settingBean.setItems(Collections.singletonList(settingItemBean));
        return settingBean;
    }

    @NotNull
    private static String getFieldId(boolean isDC, TableFieldDataBean f, String modelId) {
        // Example: modelId "m1" and field id "f9" give "m1_f9" for DC subjects and "f9" otherwise.
        // subFieldId reverses this by cutting at the first underscore.
        return isDC ? modelId + "_" + f.getFieldData().getField().getId() : f.getFieldData().getField().getId();
    }

    /**
     * ExtraSource 只需要分组对应的 fineFieldId + tableName 即可
     */
    public static WidgetExplainExtraSourceBean buildExplainExtraSource(WidgetExplainSettingBean settingBean, List<FieldCombination> fieldCombinations, boolean isDCSubject, String engineType, String modelId) {
        WidgetExplainExtraSourceBean extraSourceBean = new WidgetExplainExtraSourceBean();
        // DC 主题需要构造 extraSource
        if (isDCSubject) {
            // Takes the fields of every combination, not only the ones kept in the setting.
            List<TableFieldDataBean> tableFieldDataBeans = fieldCombinations.stream()
                    .flatMap(fieldCombination -> fieldCombination.getFields().stream())
                    .collect(Collectors.toList());
            List<WidgetBeanField> widgetBeanFields = tableFieldDataBeans.stream().map(tableFieldDataBean -> {
                WidgetBeanField widgetBeanField1 = new WidgetBeanField();
                widgetBeanField1.setType(108);
                // 拼接出带 modelId 前缀的字段 ID
                widgetBeanField1.setId(getFieldId(true, tableFieldDataBean, modelId));
                widgetBeanField1.setName(tableFieldDataBean.getFieldData().getField().getTransferName());
                return widgetBeanField1;
            }).collect(Collectors.toList());
            extraSourceBean.setMeasures(widgetBeanFields);
            Map<String, MeasureTableBean> measureTables = new HashMap<>();
            for (WidgetBeanField widgetBeanField : widgetBeanFields) {
                MeasureTableBean measureTableBean = new MeasureTableBean();
                measureTableBean.setTables(new HashSet<>());
                // Each measure gets an empty table set and the single engine type chosen in
                // buildMetricAttribution.
                measureTableBean.setEngineType(engineType);
                measureTables.put(widgetBeanField.getId(), measureTableBean);
            }
            extraSourceBean.setMeasureTables(measureTables);
        } else {
            extraSourceBean.setMeasures(Collections.emptyList());
            extraSourceBean.setMeasureTables(Collections.emptyMap());
        }

        // 非 DC 主题需要构造 tableNames
        List<String> tableNames = settingBean.getItems().get(0).getFieldCombinationList().stream()
                .map(f -> ServiceFieldIdUtils.getFineTableNameFromFineFieldId(f.get(0)))
                .distinct()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        if (!tableNames.isEmpty() && !isDCSubject) {
            extraSourceBean.setTableNames(tableNames);
        }

        return extraSourceBean;
    }

    /**
     * 对应 json 属性中的 clickMetrics
     * > clickValue: 构造 ClickValue
     * >> fieldId: String
     * >> dId: String
     * >> value: List<ClickValueItem> (多维度)
     * >>> dId: String
     * >>> fieldId: String
     * >>> text: String
     * >>> detail: HashMap<String, String>
     * >>>> name: String
     * >>>> groupType: String
     * >>>> dateFormatType: String
     * metricValue: Double
     */
    public static List<MetricAttributionBean.ClickMetric> buildClickMetric(boolean isDCSubjectId, String modelId, BIResult data, boolean isFluctuation, Locale locale) {
        // Null data also fails this check, because instanceof is false for null.
        if (!(data instanceof VanChart)) {
            throw new IllegalArgumentException("图表类型不支持归因分析");
        }
        VanChart previewResult = (VanChart) data;
        // =============== 优先取 shared 数据，没有则取第一个 geom 的数据 ===============
        VanDataModelProvider multipleLineChartData = Optional.ofNullable(previewResult.getShared().getData())
                .orElseGet(() -> CollectionUtils.isEmpty(Arrays.asList(previewResult.getGeoms())) ? null : previewResult.getGeoms()[0].getDataModel());

        // A chart with no rows throws AIAttributionEmptyDataException, which the callers save to
        // the snapshot.
        if (multipleLineChartData == null || multipleLineChartData.getRowCount() == 0) {
            throw new AIAttributionEmptyDataException("[FineAttributionCalculationService] multipleLineChartData is null or empty");
        }

        List<Field> fields = multipleLineChartData.getFields();
        List<List<Object>> colData = multipleLineChartData.getColData();

        List<FieldWithData> normalFieldList = new ArrayList<>();
        List<FieldWithData> fluctuationList = new ArrayList<>();

        // Fields whose name starts with this localized label followed by "-" are treated as
        // fluctuation fields.
        String volatilityValue = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Volatility_Value");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // Only row 0 is read, so every metric and dimension takes its value from the first
            // data row.
            FieldWithData fieldWithData = new FieldWithData(field, colData.get(i).get(0));
            if (!field.getName().startsWith(volatilityValue + "-")) {
                normalFieldList.add(fieldWithData);
            } else {
                fluctuationList.add(fieldWithData);
            }
        }

        // 波动值字段放到最后
        normalFieldList.addAll(fluctuationList);

        List<FieldWithData> dimensionFields = new ArrayList<>();
        List<FieldWithData> metricFields = new ArrayList<>();
        for (FieldWithData fieldWithData : normalFieldList) {
            // The first measure per groupId that ends in "_0" becomes a metric. It then skips the
            // dimension check.
            if (isNormalField(fieldWithData, metricFields)) {
                metricFields.add(fieldWithData);
                continue;
            }
            // 如果是维度字段，添加到维度列表（且不是 target-name-field-id）
            if (fieldWithData.getField().getFieldType() == FieldType.DIMENSION &&
                    !fieldWithData.getField().getGroupId().contains("target-name-field-id")) {
                dimensionFields.add(fieldWithData);
            }
        }

        // Fluctuation mode turns every fluctuation field into a click metric. Other modes use the
        // measures chosen by isNormalField. Both share the same dimension list as click values.
        return isFluctuation ? createClickMetrics(isDCSubjectId, modelId, fluctuationList, dimensionFields) : createClickMetrics(isDCSubjectId, modelId, metricFields, dimensionFields);
    }

    // 判断是否为未重复且 groupId 以 "_0" 结尾的指标字段
    private static boolean isNormalField(FieldWithData fieldWithData, List<FieldWithData> metricFields) {
        // Example: fields with groupIds g1_0, g1_0 and g2_1 give one metric, the first g1_0. The
        // duplicate and the field not ending in "_0" are rejected.
        return fieldWithData.getField().getFieldType() == FieldType.MEASURE &&
                metricFields.stream().noneMatch(f -> f.getField().getGroupId().equals(fieldWithData.getField().getGroupId()))
                && fieldWithData.getField().getGroupId().endsWith("_0");
    }

    @NotNull
    private static List<MetricAttributionBean.ClickMetric> createClickMetrics(boolean isDCSubjectId,
                                                                              String modelId,
                                                                              List<FieldWithData> metricFields,
                                                                              List<FieldWithData> dimensionFields) {
        // Returns one click metric per metric field. The dimension value items are rebuilt for
        // each metric, so the metrics do not share item objects.
        return metricFields.stream()
                .map(metricField -> createClickMetric(isDCSubjectId, modelId, metricField, dimensionFields))
                .collect(Collectors.toList());
    }

    private static MetricAttributionBean.ClickMetric createClickMetric(boolean isDCSubjectId,
                                                                       String modelId,
                                                                       FieldWithData metricField,
                                                                       List<FieldWithData> dimensionFields) {
        MetricAttributionBean.ClickMetric clickMetric = new MetricAttributionBean.ClickMetric();
        // A value that is not a Number becomes null. That later leaves the contribution or group
        // proportion unset, and the rows are dropped.
        clickMetric.setMetricValue(metricField.getValue() instanceof Number ? ((Number) metricField.getValue()).doubleValue() : null);

        ClickValue clickValue = new ClickValue();
        // DC 主题传递指标的 id 作为 field id，普通主题传递指标的 group id
        String fieldId = isDCSubjectId ? metricField.getField().getId() : metricField.getField().getGroupId();
        clickValue.setFieldId(fieldId);
        // dId is always the field id, whichever form the fieldId above takes.
        clickValue.setdId(metricField.getField().getId());

        List<ClickValueItem> valueItems = dimensionFields.stream()
                .map(FineAttributionCalculationService::createClickValueItem)
                .collect(Collectors.toList());

        clickValue.setValue(valueItems);
        clickMetric.setClickValue(clickValue);

        return clickMetric;
    }

    private static ClickValueItem createClickValueItem(FieldWithData dimensionField) {
        ClickValueItem valueItem = new ClickValueItem();
        valueItem.setdId(dimensionField.getField().getId());
        valueItem.setFieldId(dimensionField.getField().getGroupId());
        // The cast assumes the dimension's first-row value is a String; any other type throws
        // ClassCastException.
        valueItem.setText((String) dimensionField.getValue());

        Map<String, String> detail = new HashMap<>();
        // groupType is the last underscore-separated part of the groupId; for example, "g7_3"
        // gives "3". dateFormatType is always "0".
        String[] groupIdParts = dimensionField.getField().getGroupId().split("_");
        detail.put("name", dimensionField.getField().getName());
        detail.put("groupType", groupIdParts[groupIdParts.length - 1]);
        detail.put("dateFormatType", "0");
        valueItem.setDetail(detail);

        return valueItem;
    }

    /**
     * 选择参与归因分析的字段组合，按是否 DC 主题选用对应的字段选择器
     */
    public List<FieldCombination> selectAnalysisFields(String mainMetricId, String transferModelId, boolean isDcSubject, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, boolean isCombinedField) {
        // The selector is chosen by isDcSubject, and the caller's modelId is passed on as
        // transferModelId.
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        return analysisFieldCombinationsSelectorBeans
                .getBean(isDcSubject)
                .select(mainMetricId, transferModelId, userAuthority, schemaBean, isCombinedField);
    }

    /**
     * Pairs a chart field with its first-row value. Lombok generates the accessors,
     * equals/hashCode and the two-argument constructor used in buildClickMetric.
     */
    @Data
    @AllArgsConstructor
    private static class FieldWithData {
        private Field field;
        private Object value;
    }
}
