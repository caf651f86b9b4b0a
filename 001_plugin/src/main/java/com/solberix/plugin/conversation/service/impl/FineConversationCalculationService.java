/*
 * Turns a recognised query intention into a dashboard widget, computes that widget's preview data
 * inside the focused subject's edit session, and can extend line charts with forecast points.
 * Intentions are first mapped to widget behaviours by transferIntent, the widget generator builds
 * a widget from them, and most preview calculations are submitted to a shared calculation thread
 * pool and wrapped in executeEventWithEditSession, while the caller blocks on the future through
 * ConcurrentUtils.futureGetWithTimeout. Forecasting asks the AI connector for a history intention,
 * runs it, sends its date and metric series to the copilot connector, and splices the returned
 * points into the chart's live column lists, restyling the forecast series dashed and in the
 * yellow constant. Most entry points need a focused subject on the session and throw
 * AISessionNotFocusSubjectException without one.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.chart.chart.VanChart;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.grammar.geom.Line;
import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.Aes;
import com.solberix.dashboard.api.chart.grammar.geom.aes.aes.color.ColorAes;
import com.solberix.dashboard.api.chart.style.BorderStyle;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.request.widget.WidgetAddRequestBean;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.exception.session.ChartNotFoundException;
import com.solberix.plugin.conversation.mapper.FineParserContext;
import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.CalculationFilter;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerator;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collaborators are resolved from ConversationContext once per instance, when the fields are
 * initialised, and the thread pool is taken from the BI_CALCULATION pool manager entry, so every
 * call on one instance shares that pool.
 */
@AutoBind
public class FineConversationCalculationService implements ConversationCalculationService {

    // 非明细表、非图表组件取数时设置的页码
    private static final Integer CURRENT_PAGE = 5;

    /**
     * Used both as the colour-map entry for the forecast series in setColorAndDashed and as the
     * colour that resetRangeColor moves to position 1 of each colour range.
     */
    public static final String YELLOW = "#f9b44f";

    /**
     * Looks up conversation sessions by chat session id; used by the entry points that receive
     * only an id and must throw AISessionNotExistException when it is unknown.
     */
    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    private final WidgetGenerator widgetGenerator = ConversationContext.getBean(WidgetGenerator.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    /**
     * Supplies the history intention that getHistoryData runs to obtain the series fed to the
     * forecast.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    /**
     * Parses the from/to bounds of an intention's date range, which are expected as
     * slash-separated year/month/day text; text in any other shape makes LocalDate.parse throw
     * DateTimeParseException.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
    private final ConversationThreadPool conversationThreadPool = ConversationThreadPoolManager.BI_CALCULATION.getConversationTreadPool();
    /**
     * Sends history series out and returns forecast points; see the private predict(List) method
     * for how the response is read back.
     */
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    /**
     * Converts a BIResult into header and item lists for getChartDataBean.
     */
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    /**
     * Convenience overload that forwards every argument unchanged and fixes the AI function to
     * CONVERSATION, which is then passed on to the history-intent request if a forecast is
     * attempted.
     */
    @Override
    public AIResolvedChartDTO getAiResolvedChartDTO(IntentionStatus status,
                                                    @Nullable Intention intention,
                                                    ConversationSession conversationSession,
                                                    String modelId,
                                                    @Nullable QuerySentence transferredQuestion,
                                                    @Nullable QuerySentence chartDescription,
                                                    @Nullable QuerySentence chartConclusionContent,
                                                    @Nullable String resultAnalysis,
                                                    ChartType chartType,
                                                    UserAuthority userAuthority,
                                                    @NotNull String query,
                                                    boolean cacheable) {
        return getAiResolvedChartDTO(
                status,
                intention,
                conversationSession,
                modelId,
                transferredQuestion,
                chartDescription,
                chartConclusionContent,
                resultAnalysis,
                chartType,
                userAuthority,
                query,
                cacheable,
                AIFunction.CONVERSATION
        );
    }

    /**
     * Builds behaviours from the intention on the calling thread, then on a pool thread inside the
     * edit session generates the widget and computes its preview, waiting here for the result.
     * After that it decides predictability: only for INTENT_PASS or DSL_TO_INTENT with prediction
     * enabled on the session, and only when isPredictable accepts the chart. The returned DTO
     * carries the preview, the generated widget, the two prediction flags and a freshly generated
     * chart id.
     */
    @Override
    @Trace
    public AIResolvedChartDTO getAiResolvedChartDTO(IntentionStatus status,
                                                    @Nullable Intention intention,
                                                    ConversationSession conversationSession,
                                                    String modelId,
                                                    @Nullable QuerySentence transferredQuestion,
                                                    @Nullable QuerySentence chartDescription,
                                                    @Nullable QuerySentence chartConclusionContent,
                                                    @Nullable String resultAnalysis,
                                                    ChartType chartType,
                                                    UserAuthority userAuthority,
                                                    @NotNull String query,
                                                    boolean cacheable,
                                                    AIFunction aiFunction) {
        // 获取会话session中存储的主题信息
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        // 获取主题编辑界面的视图配置信息
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = subjectSessionInfo.getPreLoadFieldConfig();
        // 转换wData视图构建DSL需要的数据结构，与编辑界面的层级、checkBox、筛选等配置一一对应
        List<GlobalBehaviour> behaviours = transferIntent(status, intention, modelId, subjectSessionInfo.getSchemaBean(), preLoadFieldConfigDTOS);
        // Carries the user, subject id and edit key/session ids so executeEventWithEditSession can
        // run the pooled task against the same edit session the conversation uses.
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                subjectSessionInfo.getSubjectId(),
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId()
        );
        // The widget is created on the pool thread but is needed afterwards on this thread for the
        // predictability checks and the returned DTO, so it travels through this holder; it is
        // read here only after the future has returned.
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            // A lambda cannot assign a local variable, so the preview result is passed out of the
            // edit-session callback through this holder and returned as the future's value.
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            FineLoggerFactory.getLogger().info("[ConversationCalculationService] calculate query: " + query);
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                // 生成组件
                widgetBean.set(widgetGenerator.generateWidget(behaviours, chartType, conversationSession, intention, userAuthority, subjectSessionInfo.getFineReportPool()));
                WidgetBean widget = widgetBean.get();
                // Only when the JVM system property ai.debug is exactly "true" is the generated
                // widget also saved into the subject's edit view; an absent property or any other
                // value skips this.
                if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
                    addWidgetInSubject(conversationSession, userAuthority, query, widget);
                }
                // FineEngineException is checked and the callback cannot declare it, so it is
                // rethrown wrapped in a RuntimeException that ends up as the future's failure.
                try {
                    preViewResultAtomicReference.set(executorServiceAdapter.getPreviewResult(widget, userAuthority, new Parameters()));
                    FineLoggerFactory.getLogger().info("get preViewResult success");
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            return preViewResultAtomicReference.get();
        });
        // Blocks the caller until the pooled calculation finishes or the timeout applied inside
        // ConcurrentUtils expires.
        BIResult biPreviewResult = ConcurrentUtils.futureGetWithTimeout(resultFuture);
        // Internal callers such as getHistoryData and getChartDataBean pass false so their helper
        // queries do not replace the preview kept for the conclusion step; the cast requires the
        // session to be a FineConversationSession, otherwise ClassCastException.
        if (cacheable) {
            // 保存预览结果至会话上下文，用于分析结论环节
            ((FineConversationSession) conversationSession).setPreviewResult(biPreviewResult);
        }

        // A new random id per call, so running the same query twice yields two different chart
        // ids.
        String chartId = UUID.randomUUID().toString();
        // 统计图是否可预测
        boolean predictable = false;
        // 是否生成了预测数据
        boolean predicted = false;
        // 通过意图识别返回结论
        if (status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT) {
            /*
               意图可以识别的情况下判断是否有预测数据
               当客户的横坐标是日期维度时，判断客户选择的预测时间是否大于当前日期
             */
            if (conversationSession.enablePredict()) {
                // Reached only with prediction enabled; a generated widget that is not a
                // TableWidgetBean throws ClassCastException here.
                TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean.get();
                if (isPredictable(intention, status, chartType, biPreviewResult, tableWidgetBean)) {
                    List<Object> dateList = getDateListIfPredictable((VanChart) biPreviewResult, tableWidgetBean);
                    // Date points are read as epoch milliseconds through
                    // Long.parseLong(String.valueOf(...)) and placed in the system default zone;
                    // null points are dropped and a non-numeric point throws
                    // NumberFormatException.
                    List<LocalDateTime> localDateTimes = dateList.stream().filter(Objects::nonNull).map(datePoint -> {
                        Instant instant = Instant.ofEpochMilli(Long.parseLong(String.valueOf(datePoint)));
                        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                    }).collect(Collectors.toList());
                    LocalDateTime now = LocalDateTime.now();
                    // True when no point lies after the current moment; an empty date list also
                    // gives true, because noneMatch on an empty stream is true.
                    predictable = localDateTimes.stream().noneMatch(localDateTime -> localDateTime.isAfter(now));
                    // Because an empty list always makes predictable true, this branch runs
                    // exactly when the chart came back with no date points; predictData then
                    // fetches history and may append forecast points into this same preview.
                    if (dateList.isEmpty() && predictable) {
                        predicted = predictData(intention, conversationSession, modelId, userAuthority, query, biPreviewResult, tableWidgetBean, aiFunction);
                        if (predicted) {
                            // Sets fit on both the X and Y facets once forecast points have been
                            // added.
                            setFitWhenPredicted((VanChart) biPreviewResult);
                        }
                    }
                }
            }
        }

        return new AIResolvedChartDTO(
                transferredQuestion,
                subjectSessionInfo.getSubjectId(),
                modelId,
                intention,
                chartType,
                status,
                chartDescription,
                resultAnalysis,
                chartConclusionContent,
                biPreviewResult,
                widgetBean.get(),
                predictable,
                predicted,
                chartId
        );
    }

    /**
     * Works on the first geom of the preview: it collects the live date column, the first metric
     * column, the optional spider-target column and a column-index to filter-value map, then
     * forecasts only if the date column is empty and the intention's end date is after today.
     * Forecast points are appended in place, empty metric columns are filled, the geom is dashed
     * and the colour range reordered. Returns true when the forecast list is non-empty; because
     * predict returns its input list, that happens whenever getHistoryData produced its two
     * series.
     */
    private boolean predictData(@NotNull Intention intention,
                                ConversationSession conversationSession,
                                String modelId,
                                UserAuthority userAuthority,
                                @NotNull String query,
                                BIResult biPreviewResult,
                                TableWidgetBean tableWidgetBean,
                                AIFunction aiFunction) {
        // A preview that is not a VanChart is rejected with an exception rather than reported as
        // "not predicted".
        if (!(biPreviewResult instanceof VanChart)) {
            throw new RuntimeException("unexpected preview result type");
        }
        SubjectSchemaBean schemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        VanChart vanChartPreviewResult = (VanChart) biPreviewResult;
        List<Object> dateList = getDateListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        List<Object> metricListIfPredictable = getMetricListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // Only the first geom is read; on the path from getAiResolvedChartDTO, isPredictable has
        // already required a non-empty geom array and a non-null data model on it.
        Geom geom = vanChartPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        List<Field> fields = dataModel.getFields();
        // 获取意图中维度的筛选条件
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
        // Maps each non-date dimension column to the first value of its matching intention filter,
        // so every appended forecast row can repeat that filter value in the column.
        Map<Integer, Object> dimensionIndexToFilterValue = getDimensionFilterIndexToValue(fields, dimensions, schemaBean, dimensionFilterList);
        List<List<Object>> colData = dataModel.getColData();

        String metricFieldName = getMetricFieldNameIfPredictable(vanChartPreviewResult, tableWidgetBean);
        int spiderTargetIndex = getSpiderTargetIndex(geom);
        // Null when no field carries the fixed name that getSpiderTargetIndex searches for;
        // addPredictedDataInPreviewResult then leaves that column out.
        List<Object> spiderTargetItem = spiderTargetIndex == -1 ? null : colData.get(spiderTargetIndex);

        List<DateRange> dateRangeList = intention.getDate_range_list();
        // isPredictable already required exactly one date range, so index 0 is the only range on
        // this path.
        DateRange dateRange = dateRangeList.get(0);
        String toDate = dateRange.getTo_date();
        LocalDate toLocalDateTime;
        // A missing or empty to-date falls back to today, and since today is not after today, no
        // forecast is made in that case; for example, an open-ended range always leads to the
        // false return below.
        if (StringUtils.isNotEmpty(toDate)) {
            toLocalDateTime = LocalDate.parse(toDate, DATE_TIME_FORMATTER);
        } else {
            toLocalDateTime = LocalDate.now();
        }

        // 开始预测
        if (dateList.isEmpty() && toLocalDateTime.isAfter(LocalDate.now())) {
            // getHistoryData runs a second, non-cached getAiResolvedChartDTO through the same pool
            // and waits for it before the forecast request is sent.
            List<FieldDataDTO> historyData = getHistoryData(userAuthority, intention, conversationSession, modelId, query, aiFunction);
            List<FieldDataDTO> predictedData = predict(historyData);
            if (!predictedData.isEmpty()) {
                // Appends to the chart's own column lists, so the preview object held by the
                // caller now contains the forecast rows.
                addPredictedDataInPreviewResult(intention, predictedData, dateList, spiderTargetItem, metricListIfPredictable, dimensionIndexToFilterValue, colData);
                // 添加预测数据之后，需要补齐其他指标数据
                List<List<Object>> allMetricListIfPredictable = getAllMetricListIfPredictable(vanChartPreviewResult, tableWidgetBean);
                // Copies the first non-empty metric column into the first empty one, so a second
                // metric column is not left blank next to the forecast.
                fillEmptyList(allMetricListIfPredictable);
                setColorAndDashed(geom, metricFieldName);
                resetRangeColor(vanChartPreviewResult);
            }
            // predictedData is the history list itself after predict fills it in, so this is false
            // only when getHistoryData returned no series.
            return !predictedData.isEmpty();
        }
        return false;
    }

    /**
     * For every geom whose first aesthetic is a ColorAes with a range, removes the first
     * occurrence of YELLOW and reinserts it at index 1; for example range [A, B, YELLOW] becomes
     * [A, B] and then [A, YELLOW, B], while a range without YELLOW grows by one entry. The range
     * needs at least one other colour, since inserting at index 1 into an empty list throws
     * IndexOutOfBoundsException.
     */
    private static void resetRangeColor(VanChart vanChartPreviewResult) {
        for (Geom vanChartPreviewResultGeom : vanChartPreviewResult.getGeoms()) {
            Aes[] aesthetics = vanChartPreviewResultGeom.getAesthetics();
            if (aesthetics[0] instanceof ColorAes) {
                ColorAes colorAes = (ColorAes) aesthetics[0];
                Object[] range = colorAes.getRange();
                if (range != null) {
                    List<Object> colors = new ArrayList<>(Arrays.asList(range));
                    colors.remove(YELLOW);
                    colors.add(1, YELLOW);
                    colorAes.setRange(colors.toArray());
                }
            }
        }
    }

    @NotNull
    private static Map<Integer, Object> getDimensionFilterIndexToValue(List<Field> fields, Map<String, WidgetDimensionBean> dimensions, SubjectSchemaBean schemaBean, List<DimensionFilter> dimensionFilterList) {
        Map<Integer, Object> dimensionIndexToFilterValue = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (WidgetDimensionUtils.isDimension(widgetDimensionBean)) {
                if (!WidgetDimensionUtils.isDate(widgetDimensionBean)) {
                    Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(widgetDimensionBean.getFieldId());
                    if (fieldDataBeanByFieldId.isPresent()) {
                        TableFieldDataBean tableFieldDataBean = fieldDataBeanByFieldId.get();
                        String tableId = tableFieldDataBean.getTableId();
                        TableSchemaBean tableSchemaBean = schemaBean.findTableByTableId(tableId).orElseThrow(() -> new RuntimeException("table not found"));
                        String tableName = tableSchemaBean.getTableName();
                        String fieldName = tableFieldDataBean.getFieldData().getField().getName();
                        // Copy of the loop index, because the lambda below needs an effectively
                        // final variable.
                        int finalI = i;
                        dimensionFilterList
                                .stream()
                                .filter(dimensionFilter -> StringUtils.equals(dimensionFilter.getDimension().getDefault_table(), tableName)
                                        && StringUtils.equals(dimensionFilter.getDimension().getTable_field(), fieldName))
                                .findFirst()
                                .ifPresent(dimensionFilter -> {
                                    if (!dimensionFilter.getValues().isEmpty()) {
                                        dimensionIndexToFilterValue.put(finalI, dimensionFilter.getValues().get(0));
                                    }
                                });
                    }
                }
            }
        }
        return dimensionIndexToFilterValue;
    }

    /**
     * Only the first empty list is filled, with the contents of the first non-empty one; for
     * example columns [[3, 4], []] become [[3, 4], [3, 4]]. When no list is empty the elements are
     * added to a fresh throwaway list, so nothing visible changes.
     */
    private static void fillEmptyList(List<List<Object>> allMetricListIfPredictable) {
        List<Object> notEmptyList = allMetricListIfPredictable.stream().filter(list -> !list.isEmpty()).findFirst().orElse(new ArrayList<>());
        List<Object> emptyList = allMetricListIfPredictable.stream().filter(List::isEmpty).findFirst().orElse(new ArrayList<>());
        emptyList.addAll(notEmptyList);
    }

    /**
     * Returns the index of the first field whose name equals the fixed literal below, or -1 when
     * none matches.
     */
    private static int getSpiderTargetIndex(Geom geom) {
        int spiderTargetIndex = -1;
        for (int i = 0; i < geom.getDataModel().getFields().size(); i++) {
            if (StringUtils.equals(geom.getDataModel().getFields().get(i).getName(), "指标名称")) {
                spiderTargetIndex = i;
                break;
            }
        }
        return spiderTargetIndex;
    }

    /**
     * Treats predictedData[0] as dates and predictedData[1] as metric values aligned by index, and
     * does nothing unless both range bounds are present. Each predicted date inside the
     * intention's range appends one row: the filter value to each mapped dimension column, the
     * date text to the date column, null to the spider-target column and the matching metric value
     * to the metric column.
     */
    private static void addPredictedDataInPreviewResult(@NotNull Intention intention,
                                                        List<FieldDataDTO> predictedData,
                                                        List<Object> dateList,
                                                        @Nullable List<Object> spiderTargetItem,
                                                        List<Object> metricListIfPredictable,
                                                        Map<Integer, Object> dimensionIndexToFilterValue,
                                                        List<List<Object>> colData) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        DateRange dateRange = dateRangeList.get(0);
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        // 从预测数据中获取相关信息
        FieldDataDTO predictedDateDTO = predictedData.get(0);
        FieldDataDTO predictedMetricDTO = predictedData.get(1);
        if (StringUtils.isNotEmpty(fromDate) && StringUtils.isNotEmpty(toDate)) {
            LocalDate fromLocalDateTime = LocalDate.parse(fromDate, DATE_TIME_FORMATTER);
            LocalDate toLocalDateTime = LocalDate.parse(toDate, DATE_TIME_FORMATTER);
            // 过滤出客户选择时间范围内有预测结果的数据
            List<Object> dateDataList = predictedDateDTO.getData();
            for (int i = 0; i < dateDataList.size(); i++) {
                String predictedFromDateStr = dateDataList.get(i).toString();
                // Predicted dates come back as epoch milliseconds and are compared as calendar
                // days in the system default zone.
                LocalDate predictedFromDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(predictedFromDateStr)), ZoneId.systemDefault()).toLocalDate();
                // Since && binds tighter than ||, this accepts dates strictly between the bounds
                // or equal to either bound, an inclusive range.
                if (predictedFromDate.isAfter(fromLocalDateTime) && predictedFromDate.isBefore(toLocalDateTime)
                        || predictedFromDate.isEqual(fromLocalDateTime)
                        || predictedFromDate.isEqual(toLocalDateTime)) {
                    for (Map.Entry<Integer, Object> filterIndexToValue : dimensionIndexToFilterValue.entrySet()) {
                        Integer filterIndex = filterIndexToValue.getKey();
                        List<Object> values = colData.get(filterIndex);
                        values.add(filterIndexToValue.getValue());
                    }
                    dateList.add(predictedFromDateStr);
                    if (spiderTargetItem != null) {
                        spiderTargetItem.add(null);
                    }
                    // Index i selects the metric value for the same point as the date at index i,
                    // which holds because predict fills both series from the same point rows.
                    metricListIfPredictable.add(predictedMetricDTO.getData().get(i));
                }
            }
        }
    }

    /**
     * Checks run in order: null intention, serial-line intention, then for a VanChart an empty
     * geom array or a first geom without a data model, then arithmetic expressions and an AUM
     * first calculation. A preview that is not a VanChart is not rejected here. The final check
     * requires exactly one calculation, one date range and one time unit, no dimensions, no
     * calculation filters, a SERIES_LINE chart and an INTENT_PASS or DSL_TO_INTENT status.
     */
    private static boolean isPredictable(Intention originIntention, IntentionStatus status, ChartType chartType, BIResult biPreviewResult, TableWidgetBean widgetBean) {
        if (originIntention == null) {
            return false;
        }
        // 序列分析不能预测
        if (IntentionClassifierHelper.isSerialLine(originIntention)) {
            return false;
        }
        if (biPreviewResult instanceof VanChart) {
            VanChart previewResult = (VanChart) biPreviewResult;
            if (previewResult.getGeoms() == null || previewResult.getGeoms().length == 0) {
                return false;
            } else if (previewResult.getGeoms()[0].getDataModel() == null) {
                return false;
            }
        }
        // 算术运算无法计算出结果，不能预测
        if (IntentionUtils.existExpression(originIntention)) {
            return false;
        }
        // aum 无法计算出结果，不能预测
        List<Calculation> calculationList = originIntention.getCalculation_list();
        // Only the first calculation is tested for AUM, which matches the later requirement that
        // the list hold exactly one.
        if (!calculationList.isEmpty() && IntentionUtils.isAUM(calculationList.get(0), originIntention)) {
            return false;
        }
        // 无纬度，只有时间单位，只有一个指标，只有一个日期筛选，才能预测
        List<DimensionModel> dimensionList = originIntention.getDimension_list();
        List<TimeUnit> timeUnitList = originIntention.getTime_unit_list();
        List<DateRange> dateRangeList = originIntention.getDate_range_list();
        List<CalculationFilter> calculationFilterList = originIntention.getCalculation_filter_list();
        return (status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT)
                && chartType == ChartType.SERIES_LINE
                && calculationList.size() == 1
                && dimensionList.isEmpty()
                && dateRangeList.size() == 1
                && timeUnitList.size() == 1
                && calculationFilterList.isEmpty();
    }

    /**
     * Returns the live column of the first date dimension, so callers that append to it change the
     * chart. The scan stops with a fresh empty list at the first field that has no widget
     * dimension, even if a date dimension comes later.
     */
    private static List<Object> getDateListIfPredictable(VanDataModelProvider dataModel, TableWidgetBean widgetBean) {
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return new ArrayList<>();
            }
            if (DimensionAndTargetHelper.isDateDimension(widgetDimensionBean)) {
                return dataModel.getColData().get(i);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Reads from the first geom's data model; getGeoms() must be non-empty.
     */
    private static List<Object> getDateListIfPredictable(VanChart vanChartPreviewResult, TableWidgetBean widgetBean) {
        return getDateListIfPredictable(vanChartPreviewResult.getGeoms()[0].getDataModel(), widgetBean);
    }

    // 选择第一个数值列
    private static List<Object> getMetricListIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean) {
        Geom geom = biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            // Same early exit as the date lookup: an unmatched field ends the search with an
            // empty, detached list.
            if (widgetDimensionBean == null) {
                return new ArrayList<>();
            }
            if (DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean) || DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)) {
                return dataModel.getColData().get(i);
            }
        }
        return new ArrayList<>();
    }

    // 选择所有数值列
    private static List<List<Object>> getAllMetricListIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean) {
        Geom geom = biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        List<List<Object>> allMetricList = new ArrayList<>();
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return new ArrayList<>();
            }
            if (DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean) || DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)) {
                allMetricList.add(dataModel.getColData().get(i));
            }
        }
        return allMetricList;
    }

    @Nullable
    private static String getMetricFieldNameIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean) {
        Geom geom = biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return null;
            }
            if (DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean) || DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)) {
                return field.getName();
            }
        }
        return null;
    }

    @Override
    @Trace
    public List<BIResult> getDataFromQueryId(String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        ConversationSession.HistoryRound historyDetail = conversationSession.getHistoryRoundList().stream().filter(historyRound -> StringUtils.equals(historyRound.getQueryId(), queryId)).findFirst().orElseThrow(() -> new RuntimeException("queryId not found"));
        List<WidgetBean> widgetBeanList = historyDetail.getWidgetBeanList();
        if (widgetBeanList.isEmpty()) {
            throw new RuntimeException("widgetBeanList is empty");
        }
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId());
        Future<List<BIResult>> resultFuture = conversationThreadPool.submit(() -> {
            List<AtomicReference<BIResult>> preViewResultAtomicReference = new ArrayList<>();
            FineLoggerFactory.getLogger().info("[ConversationCalculationService] get data from queryId: " + queryId);
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                try {
                    for (WidgetBean bean : widgetBeanList) {
                        // Any widget that is neither a detail nor a chart widget is cast to
                        // TableWidgetBean and has its page set on the stored bean itself, so the
                        // change persists in the session history.
                        if (!(bean instanceof DetailWidgetBean) && !(bean instanceof VanChartWidgetBean)) {
                            ((TableWidgetBean) bean).setPage(CURRENT_PAGE);
                        }
                        preViewResultAtomicReference.add(
                                new AtomicReference<>(
                                        executorServiceAdapter.getPreviewResult(bean, userAuthority, new Parameters())
                                )
                        );

                    }
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            // The results come back in widget order because each preview is appended in the loop
            // above.
            return preViewResultAtomicReference.stream().map(AtomicReference::get).collect(Collectors.toList());
        });
        return ConcurrentUtils.futureGetWithTimeout(resultFuture);
    }

    @Override
    @Trace
    public BIResult getPreviewResult(ConversationSession conversationSession, UserAuthority userAuthority, @NotNull String query, WidgetBean widget) {
        // Computed on the calling thread before submission; null entries in a round's widget list
        // are skipped.
        boolean widgetExist = conversationSession.getHistoryRoundList()
                .stream()
                .flatMap(historyRound -> historyRound.getWidgetBeanList().stream())
                .filter(Objects::nonNull)
                .anyMatch(widgetBean -> StringUtils.equals(widgetBean.getWid(), widget.getWid()));
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId());
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                FineLoggerFactory.getLogger().info("[ConversationCalculationService] get preview result from query: " + query);
                if (StringUtils.equals(System.getProperty("ai.debug"), "true") && !widgetExist) {
                    addWidgetInSubject(conversationSession, userAuthority, query, widget);
                }
                try {
                    preViewResultAtomicReference.set(executorServiceAdapter.getPreviewResult(widget, userAuthority, new Parameters()));
                    FineLoggerFactory.getLogger().info("get preViewResult success");
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            return preViewResultAtomicReference.get();
        });
        return ConcurrentUtils.futureGetWithTimeout(resultFuture);
    }

    @Override
    @Trace
    public BIResult getPreviewResultInSession(Intention intention, ConversationSession conversationSession, UserAuthority userAuthority, String modelId) {
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        List<GlobalBehaviour> globalBehaviours = transferIntent(IntentionStatus.INTENT_PASS, intention, modelId, conversationSubjectSessionInfo.getSchemaBean(), conversationSubjectSessionInfo.getPreLoadFieldConfig());
        WidgetBean widgetBean = widgetGenerator.generateWidget(globalBehaviours, ChartType.SERIES_LINE, conversationSession, intention, userAuthority, conversationSubjectSessionInfo.getFineReportPool());
        try {
            return executorServiceAdapter.getPreviewResult(widgetBean, userAuthority, new Parameters());
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Trace
    public BIResult getAttributionAnalysisPreviewResult(ConversationSession conversationSession, UserAuthority userAuthority, Intention intention, String modelId) {
        // 获取会话session中存储的主题信息
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        // 获取主题编辑界面的视图配置信息
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = subjectSessionInfo.getPreLoadFieldConfig();
        // 转换wData视图构建DSL需要的数据结构，与编辑界面的层级、checkBox、筛选等配置一一对应
        List<GlobalBehaviour> behaviours = transferIntent(IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS, intention, modelId, subjectSessionInfo.getSchemaBean(), preLoadFieldConfigDTOS);
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                subjectSessionInfo.getSubjectId(),
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId());
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                FineLoggerFactory.getLogger().info("[ConversationCalculationService] get attribution analysis preview result");
                widgetBean.set(widgetGenerator.generateWidget(behaviours, ChartType.SERIES_LINE, conversationSession, intention, userAuthority, subjectSessionInfo.getFineReportPool()));
                WidgetBean widget = widgetBean.get();
                if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
                    // The current millisecond timestamp after the fixed prefix gives each debug
                    // widget a distinct name.
                    addWidgetInSubject(conversationSession, userAuthority, "ATTRIBUTION_ANALYSIS_ASSIST_" + System.currentTimeMillis(), widget);
                }
                try {
                    preViewResultAtomicReference.set(executorServiceAdapter.getPreviewResult(widget, userAuthority, new Parameters()));
                    FineLoggerFactory.getLogger().info("GetAttributionAnalysisPreviewResult success");
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            return preViewResultAtomicReference.get();
        });
        return ConcurrentUtils.futureGetWithTimeout(resultFuture);
    }

    /**
     * Names the widget after the query plus a second-resolution timestamp, adds it to the focused
     * subject's edit view, then renames the created index entry to the same name. The index
     * service is fetched on each call, and any failure, including a missing focused subject, is
     * rethrown as RuntimeException.
     */
    private static void addWidgetInSubject(ConversationSession conversationSession, UserAuthority userAuthority, @NotNull String query, WidgetBean widget) {
        String widgetName = query + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        widget.setName(widgetName);
        FineWidgetIndexService fineWidgetIndexService = StableManager.getContext().getServiceBean(FineWidgetIndexService.class);
        try {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setSubjectId(conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId());
            widgetAddRequestBean.setWidgetBean(widget);
            WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
            ResourceNameUpdateRequestBean resourceNameUpdateRequestBean = new ResourceNameUpdateRequestBean();
            resourceNameUpdateRequestBean.setNewName(widgetName);
            fineWidgetIndexService.renameWidgetInSubjectEdit(widgetIndexBean.getId(), resourceNameUpdateRequestBean, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Trace
    public PredictDataDTO predict(String queryId, int predictCount, String chartId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        Optional<ConversationSession.HistoryRound> lastRound = conversationSession.getHistoryRoundByQueryId(queryId);
        if (!lastRound.isPresent()) {
            return null;
        }
        ConversationSession.HistoryRound historyRound = lastRound.get();
        List<Intention> intentionList = historyRound.getIntentionList();
        List<String> chartIdList = historyRound.getChartIdList();
        // A null chart id selects index 0; an id not found in the round throws
        // ChartNotFoundException. The index is then used to pick from the intention list, so both
        // lists must be aligned.
        int chartIndex = chartId == null ? 0 : IntStream.range(0, chartIdList.size()).filter(i -> com.fr.stable.StringUtils.equals(chartIdList.get(i), chartId)).findFirst().orElseThrow(() -> new ChartNotFoundException(chartId));
        if (intentionList.isEmpty()) {
            return null;
        }
        Intention intention = intentionList.get(chartIndex);
        PredictDataDTO predictDataDTO = new PredictDataDTO();
        // getHistoryData submits its own task to the same pool and waits; here it runs on the
        // calling thread before the outer task is submitted.
        List<FieldDataDTO> historyData = getHistoryData(userAuthority, intention, conversationSession, historyRound.getModelId(), historyRound.getQuery().getQuery(), AIFunction.CONVERSATION);
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(
                userAuthority,
                conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                conversationSession.getEditSession().getEditKeyId(),
                conversationSession.getEditSession().getEditSessionId());
        Future<AtomicReference<AIResolvedChartDTO>> referenceFuture = this.conversationThreadPool.submit(() -> {
            AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO = new AtomicReference<>();
            this.conversationSessionSubjectService.executeEventWithEditSession(() -> {
                FineLoggerFactory.getLogger().info("[ConversationCalculationService] predict data for queryId: " + queryId);
                // predict fills historyData in place and returns it, so newData and historyData
                // are the same list.
                List<FieldDataDTO> newData = predict(historyData);
                predictDataDTO.setPredictData(newData);
                // 转换wData视图构建DSL需要的数据结构，与编辑界面的层级、checkBox、筛选等配置一一对应
                List<GlobalBehaviour> globalBehaviours = transferIntent(IntentionStatus.INTENT_PASS, intention, historyRound.getModelId(), chatSessionId, userAuthority);
                // Must run before the preview is calculated, because it appends the copied metric
                // behaviour that produces the forecast column the widget has to contain.
                String forecastItemName = getForecastItemNameAndCopyForecastItem(globalBehaviours);
                // 生成预览数据
                calculatePreviewResult(userAuthority, globalBehaviours, conversationSession, intention, aiResolvedChartDTO, historyRound);
                BIResult data = aiResolvedChartDTO.get().getData();
                if (data instanceof VanChart && !newData.isEmpty()) {
                    // Finds the forecast column by name in the chart's shared data and extends all
                    // columns by predictCount rows.
                    VanChart vanChartPreviewResult = addPredictDataInResult(predictCount, (VanChart) data, forecastItemName, newData, (TableWidgetBean) aiResolvedChartDTO.get().getWidgetBean());
                    // Styles the second geom, so the computed chart needs at least two geoms here.
                    setColorAndDashed(vanChartPreviewResult.getGeoms()[1], forecastItemName);
                    resetRangeColor(vanChartPreviewResult);
                    setFitWhenPredicted(vanChartPreviewResult);
                }
                // Both flags are set even when the preview was not a VanChart or no forecast data
                // came back.
                aiResolvedChartDTO.get().setPredictable(true);
                aiResolvedChartDTO.get().setPredicted(true);
            }, sessionOpenInfo);
            return aiResolvedChartDTO;
        });
        // The DTO comes back wrapped in the holder that the pooled task returned.
        AtomicReference<AIResolvedChartDTO> result = ConcurrentUtils.futureGetWithTimeout(referenceFuture);
        predictDataDTO.setPreviewData(result.get());
        return predictDataDTO;
    }

    /**
     * Parses the result into headers and items and flattens them into parallel lists.
     */
    @Override
    public ChartDataBean getChartDataBean(BIResult result) {
        ChatResultData chatResultData = biResultParserResolver.parse(result);
        return transferToDataBean(chatResultData);
    }

    /**
     * Computes a KPI chart for the intention with cacheable false, so the session's stored preview
     * is not replaced, and flattens its data.
     */
    @Override
    public ChartDataBean getChartDataBean(Intention intention, QuerySentence querySentence, UserAuthority userAuthority, ConversationSession conversationSession) {
        // KPI 图可以获取到包含数据的结果
        AIResolvedChartDTO aiResolvedChartDTO = getAiResolvedChartDTO(
                IntentionStatus.INTENT_PASS,
                intention,
                conversationSession,
                querySentence.getModelId(),
                null,
                null,
                null,
                null,
                ChartType.KPI,
                userAuthority,
                querySentence.getQuery(),
                false
        );
        return getChartDataBean(aiResolvedChartDTO.getData());
    }

    /**
     * Header i is paired with item list i, so the items must hold at least as many lists as there
     * are headers, or get(i) throws.
     */
    private ChartDataBean transferToDataBean(ChatResultData chatResultData) {
        List<String> fieldNames = new ArrayList<>();
        List<String> fieldIds = new ArrayList<>();
        List<String> dIds = new ArrayList<>();
        List<List<Object>> fieldData = new ArrayList<>();
        for (int i = 0; i < chatResultData.getHeaders().size(); i++) {
            fieldIds.add(chatResultData.getHeaders().get(i).getFieldId());
            dIds.add(chatResultData.getHeaders().get(i).getDId());
            fieldNames.add(chatResultData.getHeaders().get(i).getText());
            fieldData.add(chatResultData.getItems().get(i));
        }
        ChartDataBean chartDataBean = new ChartDataBean();
        chartDataBean.setFieldIds(fieldIds);
        chartDataBean.setDIds(dIds);
        chartDataBean.setFieldNames(fieldNames);
        chartDataBean.setFieldData(fieldData);
        return chartDataBean;
    }

    private static void setFitWhenPredicted(VanChart vanChartPreviewResult) {
        vanChartPreviewResult.getFacetX().setFit(true);
        vanChartPreviewResult.getFacetY().setFit(true);
    }

    /**
     * Called from the pooled task in predict, so it already runs inside the edit session. It
     * builds and computes a SERIES_LINE widget and stores a DTO with both prediction flags true
     * and a new random chart id in the holder.
     */
    private void calculatePreviewResult(UserAuthority userAuthority, List<GlobalBehaviour> globalBehaviours, ConversationSession conversationSession, Intention intention, AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO, ConversationSession.HistoryRound historyRound) {
        WidgetBean widgetBean = widgetGenerator.generateWidget(globalBehaviours, ChartType.SERIES_LINE, conversationSession, intention, userAuthority, conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getFineReportPool());
        if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
            addWidgetInSubject(conversationSession, userAuthority, "predict_assist" + UUID.randomUUID(), widgetBean);
        }
        BIResult previewResult;
        try {
            previewResult = executorServiceAdapter.getPreviewResult(widgetBean, userAuthority, new Parameters());
            FineLoggerFactory.getLogger().info("get preViewResult success");
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        aiResolvedChartDTO.set(new AIResolvedChartDTO(
                null,
                conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(),
                historyRound.getModelId(),
                intention,
                ChartType.SERIES_LINE,
                IntentionStatus.INTENT_PASS,
                null, null, null, previewResult, widgetBean,
                true, true, UUID.randomUUID().toString()));
    }

    @NotNull
    private static VanChart addPredictDataInResult(int predictCount, VanChart data, String forecastItemName, List<FieldDataDTO> newData, TableWidgetBean widgetBean) {
        VanDataModelProvider vanDataModelProvider = data.getShared().getData();
        List<Field> fields = vanDataModelProvider.getFields();
        int predictItemIndex = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (StringUtils.equals(fields.get(i).getName(), forecastItemName)) {
                predictItemIndex = i;
                break;
            }
        }
        // Happens when the forecast name is null or no copied column with that name reached the
        // result.
        if (predictItemIndex == -1) {
            throw new RuntimeException("predict field not found");
        }
        List<List<Object>> colData = vanDataModelProvider.getColData();
        // 补充全部数据列
        List<Object> originalData = colData.get(predictItemIndex - 1);
        int originalSize = originalData.size();
        for (int i = 0; i < predictCount; i++) {
            originalData.add(null);
        }
        // 添加预测日期
        List<Object> dateTimeList = getDateListIfPredictable(data.getShared().getData(), widgetBean);
        FieldDataDTO datePredict = newData.get(0);
        // predictCount must not exceed the number of predicted dates and values, or get(i) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < predictCount; i++) {
            Object date = datePredict.getData().get(i);
            dateTimeList.add(date);
        }
        // 添加预测数据
        List<Object> predictDataList = colData.get(predictItemIndex);
        int predictSize = predictDataList.size();
        predictDataList.clear();
        for (int i = 0; i < predictSize; i++) {
            // 此处将预测值连接到最后一个真实数据点的位置
            if (i == predictSize - 1) {
                predictDataList.add(originalData.get(originalSize - 1));
            } else {
                predictDataList.add(null);
            }
        }
        FieldDataDTO metricPredict = newData.get(1);
        for (int i = 0; i < predictCount; i++) {
            predictDataList.add(metricPredict.getData().get(i));
        }
        // 对齐每列数据
        for (List<Object> colDatum : colData) {
            // Columns already at n + predictCount, namely the real, date and forecast columns, are
            // left as they are.
            while (colDatum.size() < predictSize + predictCount) {
                colDatum.add(colDatum.get(predictSize - 1));
            }
        }
        return data;
    }

    @Nullable
    private static String getForecastItemNameAndCopyForecastItem(List<GlobalBehaviour> globalBehaviours) {
        String forecastItemName = null;
        CopyItem copyItem = null;
        List<AnalysisBehaviour> copyAnalysisBehaviours = new ArrayList<>();
        for (GlobalBehaviour globalBehaviour : globalBehaviours) {
            if (globalBehaviour.getItem() instanceof Metric) {
                copyItem = new CopyItem();
                forecastItemName = globalBehaviour.getItem().getName() + "-预测";
                copyItem.setName(forecastItemName);
                copyItem.setTargetItem(globalBehaviour.getItem());
                List<AnalysisBehaviour> analysisBehaviours = globalBehaviour.getAnalysisBehaviours();
                copyAnalysisBehaviours.addAll(analysisBehaviours.stream().map(FineConversationCalculationService::copyAnalysisBehaviour).collect(Collectors.toList()));
            }
        }
        if (copyItem != null) {
            SelectItem selectCopyItem = new SelectItem();
            selectCopyItem.setIndex(0);
            Metric metric = new Metric();
            metric.setTableName(copyItem.getTargetItem().getTableName());
            metric.setName(copyItem.getName());
            selectCopyItem.setItem(metric);
            selectCopyItem.addPreprocessingBehaviour(copyItem);
            for (AnalysisBehaviour copyAnalysisBehaviour : copyAnalysisBehaviours) {
                // Aliases on the clones are replaced with the forecast name, so the copied column
                // does not reuse the original metric's alias.
                if (copyAnalysisBehaviour instanceof SetAlias) {
                    ((SetAlias) copyAnalysisBehaviour).setAlias(forecastItemName);
                }
            }
            selectCopyItem.addAnalysisBehaviours(copyAnalysisBehaviours);
            globalBehaviours.add(selectCopyItem);
        }
        return forecastItemName;
    }

    /**
     * Dashes the whole geom and, when its first aesthetic is a ColorAes, replaces any existing
     * colour map with one entry giving the forecast item the YELLOW colour.
     */
    private static void setColorAndDashed(Geom geom, String forecastItemName) {
        geom.setBorderStyle(BorderStyle.DASHED);
        Aes[] aesthetics = geom.getAesthetics();
        if (aesthetics[0] instanceof ColorAes) {
            ColorAes colorAes = (ColorAes) aesthetics[0];
            Map<String, String> colorMap = new HashMap<>();
            colorMap.put(forecastItemName, YELLOW);
            colorAes.setColorMap(colorMap);
        }
    }

    /**
     * BeanUtils.cloneBean copies properties through getters and setters into a new instance; the
     * copy is shallow, so nested objects stay shared with the original.
     */
    private static AnalysisBehaviour copyAnalysisBehaviour(AnalysisBehaviour analysisBehaviour) {
        try {
            return (AnalysisBehaviour) BeanUtils.cloneBean(analysisBehaviour);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the history to the copilot connector and, for every history field whose name matches
     * response field i, replaces its data with entry i of each returned point. For example, fields
     * [date, amount] with points [[t1, 5], [t2, 7]] give date data [t1, t2] and amount data [5,
     * 7]. History fields with no matching response field keep their original data. The same list
     * is returned mutated.
     */
    private List<FieldDataDTO> predict(List<FieldDataDTO> historyPretrainingData) {
        PredictionData predictionData = copilotConnector.predict(historyPretrainingData);
        for (FieldDataDTO historyPretrainingDatum : historyPretrainingData) {
            List<PredictionData.Field> fields = predictionData.getFields();
            // Checked inside the loop, so an empty history list returns without ever reaching the
            // AIServerError.
            if (fields == null) {
                throw new AIServerError();
            }
            List<List<Object>> points = predictionData.getPoints();
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getFieldName().equals(historyPretrainingDatum.getFieldName())) {
                    List<Object> data = new ArrayList<>();
                    for (List<Object> point : points) {
                        data.add(point.get(i));
                    }
                    historyPretrainingDatum.setData(data);
                }
            }
        }
        for (FieldDataDTO historyPretrainingDatum : historyPretrainingData) {
            // Only Date fields with more than two points get a start and end date, taken from the
            // first and last data entries; a two-point series keeps none.
            if (historyPretrainingDatum.getFieldType().equals("Date") && historyPretrainingDatum.getData().size() > 2) {
                historyPretrainingDatum.setStartDate(historyPretrainingDatum.getData().get(0).toString());
                historyPretrainingDatum.setEndDate(historyPretrainingDatum.getData().get(historyPretrainingDatum.getData().size() - 1).toString());
            }
        }
        return historyPretrainingData;
    }

    @Trace
    @NotNull
    private List<FieldDataDTO> getHistoryData(UserAuthority userAuthority, Intention intention, ConversationSession session, String modelId, String query, AIFunction aiFunction) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        DateRange dateRange = dateRangeList.get(0);
        Intention historyIntention = aiConnector.getHistoryQueryIntent(intention, session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId(), modelId, aiFunction);
        AIResolvedChartDTO aiResolvedChartDTO = getAiResolvedChartDTO(IntentionStatus.INTENT_PASS, historyIntention, session, modelId, null, null, null, null, ChartType.SERIES_LINE, userAuthority, query, false);
        BIResult data = aiResolvedChartDTO.getData();
        List<FieldDataDTO> historyDataList = new ArrayList<>();
        if (data instanceof VanChart) {
            VanChart vanChartPreviewResult = (VanChart) data;
            Geom[] geoms = vanChartPreviewResult.getGeoms();
            if (geoms.length > 0) {
                Geom geom = geoms[0];
                if (geom instanceof Line) {
                    List<Object> dateDataList = getDateListIfPredictable(vanChartPreviewResult, (TableWidgetBean) aiResolvedChartDTO.getWidgetBean());
                    FieldDataDTO fieldDataDTO = new FieldDataDTO();
                    fieldDataDTO.setFieldName(dateRange.getDimension().getTable_field());
                    fieldDataDTO.setFieldType("Date");
                    fieldDataDTO.setTimeUnit(historyIntention.getTime_unit_list().get(0).getTime_unit().toString());
                    fieldDataDTO.setData(dateDataList);
                    List<Object> metricDataList = getMetricListIfPredictable(vanChartPreviewResult, (TableWidgetBean) aiResolvedChartDTO.getWidgetBean());
                    FieldDataDTO metricFieldDataDTO = new FieldDataDTO();
                    metricFieldDataDTO.setFieldName(historyIntention.getMetric_list().get(0).getTable_field());
                    metricFieldDataDTO.setFieldType("Metric");
                    metricFieldDataDTO.setData(metricDataList);
                    historyDataList.add(fieldDataDTO);
                    historyDataList.add(metricFieldDataDTO);
                }
            }
        }
        return historyDataList;
    }

    /**
     * Resolves the session by chat session id, throwing if it is unknown, and maps the intention
     * using the focused subject's schema and preloaded field configuration.
     */
    public List<GlobalBehaviour> transferIntent(IntentionStatus status, Intention intention, String modelId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getPreLoadFieldConfig();
        return transferIntent(status, intention, modelId, conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean(), preLoadFieldConfigDTOS);
    }

    /**
     * A null intention yields an empty behaviour list. Otherwise field ids are mapped to their
     * metric data format beans, skipping null configs and configs without a format, with the last
     * entry winning for a repeated field id, and the mapper registered for the status parses the
     * intention.
     */
    private List<GlobalBehaviour> transferIntent(IntentionStatus status, Intention intention, String modelId, SubjectSchemaBean subjectSchemaBean, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOList) {
        if (intention == null) return new ArrayList<>();
        Map<String, MetricDataFormatBean> metricDataFormatBeanMap = new HashMap<>();
        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : preLoadFieldConfigDTOList) {
            if (preLoadFieldConfigDTO != null && preLoadFieldConfigDTO.getMetricDataFormat() != null) {
                metricDataFormatBeanMap.put(preLoadFieldConfigDTO.getFieldId(), preLoadFieldConfigDTO.getMetricDataFormat().toBean());
            }
        }
        FineParserContext parserContext = new FineParserContext(intention, subjectSchemaBean, modelId, status, metricDataFormatBeanMap);
        return IntentionMapperManager.getMapper(status).parseIntentModel(intention, parserContext);
    }
}
