/*
 * Turns a parsed question intention into an executed BI chart, and can extend a single-metric line
 * chart with forecast points. The intention is first mapped to widget behaviours. A widget is then
 * generated and run on the BI calculation thread pool as an edit-session event, and results come
 * back through atomic references after a timed future wait. Resolved chart DTOs collect the
 * preview result, executed SQL, table update states and metric unit labels. Prediction fetches
 * history through a second chart resolution, sends it to the copilot connector and writes the
 * returned points into the chart's column lists in place. Stored history rounds can be run again
 * or predicted again by query id.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.bean.configuration.update.setting.TableUpdateStatusResultBean;
import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.record.dashboard.DashboardRecordPoints;
import com.solberix.common.api.record.dashboard.DashboardRecorders;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.api.service.conf.engine.FineTableUpdateService;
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
import com.solberix.dashboard.api.widget.FineWidget;
import com.solberix.dashboard.api.widget.fine.creator.FineWidgetProcessor;
import com.solberix.dashboard.api.widget.fine.creator.FineWidgetTranslatorManager;
import com.solberix.dashboard.api.widget.fine.creator.UrlParameterProcessor;
import com.solberix.dashboard.impl.service.export.check.helper.DimensionAndTargetHelper;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.dashboard.impl.widget.WidgetSourceEngineUtils;
import com.solberix.dashboard.impl.widget.parameter.Parameters;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.CopyItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.CalculationFilter;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.utils.DateRangeUtil;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.MetricUnitBean;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.outlier.OutlierCheckResult;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.dto.chat.TableUpdateInfoDTO;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.PredictUnSupportMultiMetricException;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.mapper.FineParserContext;
import com.solberix.plugin.conversation.mapper.IntentionMapperManager;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationOutlierCheckService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutePerformanceRecorder;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.solberix.plugin.conversation.type.QuotedStatusType;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.DateTimeUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerator;
import com.solberix.service.StableManager;
import com.solberix.widget.api.cell.WidgetEngineProvider;
import com.solberix.widget.direct.impl.provider.DirectWidgetEngineProvider;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 智能问数计算服务实现
 *
 */
@AutoBind
public class FineConversationCalculationService implements ConversationCalculationService {
    /**
     * Page value written into plain table widget beans by getDataFromQueryId before each stored
     * chart is executed again.
     */
    private static final Integer REFRESH = 0;
    /**
     * Colour string for forecast series: setColorAndDashed maps the forecast field name to it, and
     * resetRangeColor moves it to position 1 of each colour range.
     */
    public static final String YELLOW = "#f9b44f";
    /**
     * Each collaborator is fetched from ConversationContext once, while the instance is being
     * constructed, so the context must be able to supply these beans at that point.
     */
    private final WidgetGenerator widgetGenerator = ConversationContext.getBean(WidgetGenerator.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);
    /**
     * Most calculation paths submit widget generation and execution to this pool and block on the
     * future through ConcurrentUtils.futureGetWithTimeout. getPreviewResultInSession and
     * calculatePreviewResult instead run on whatever thread calls them.
     */
    private final ConversationThreadPool conversationThreadPool = ConversationThreadPoolManager.BI_CALCULATION.getConversationTreadPool();
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);
    private final ConversationOutlierCheckService outlierCheckService = ConversationContext.getBean(ConversationOutlierCheckService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * Builds the basic chart, then decides on prediction. The first geom's date column is read
     * only when all of these hold: the status is INTENT_PASS or DSL_TO_INTENT, the session enables
     * prediction, and the chart passes isPredictable. predictable is then set true unless some
     * date lies after now. Forecast points are fetched and written into the chart only when that
     * date column is empty. A predicted chart gets fitted axes, has quoting set to UNSUPPORTED and
     * skips the outlier check. Any other chart gets outliers checked and recommended questions
     * generated. getHistoryData calls this method again for the history intention.
     */
    @Override
    public AIResolvedChartDTO getAiResolvedChartDTO(ChartResolutionParams params) {
        ConversationChatSession conversationSession = params.getConversationSession();
        ConversationSubjectSessionInfo subjectSessionInfo = params.getSubjectSessionInfo();
        Intention intention = params.getIntention();
        IntentionStatus status = params.getStatus();
        String modelId = params.getModelId();
        UserAuthority userAuthority = params.getUserAuthority();
        // Recomputed here because getBasicAiResolvedChartDTO also resolves it internally. This
        // copy feeds the outlier check, so both follow the same rule in getFinalChartType.
        ChartType chartType = getFinalChartType(subjectSessionInfo.getSchemaBean(), intention, status, params.getChartType());
        AIResolvedChartDTO aiResolvedChartDTO = getBasicAiResolvedChartDTO(params);
        boolean predictable = false;
        boolean predicted = false;
        if ((status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT) && conversationSession.enablePredict()) {
            // Prediction assumes the generated widget is a TableWidgetBean and the preview is a
            // VanChart. The casts throw ClassCastException for other types.
            TableWidgetBean tableWidgetBean = (TableWidgetBean) aiResolvedChartDTO.getWidgetBean();
            if (isPredictable(params, aiResolvedChartDTO)) {
                List<Object> dateList = getDateListIfPredictable((VanChart) aiResolvedChartDTO.getOriginData(), tableWidgetBean);
                // Each non-null date value is read as epoch milliseconds through its string form,
                // so it must be a whole number or a numeric string. For example, 86400000 becomes
                // one day after the epoch in the system default zone. Anything else makes
                // Long.parseLong throw NumberFormatException.
                List<LocalDateTime> localDateTimes = dateList.stream().filter(Objects::nonNull).map(datePoint ->
                                LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(String.valueOf(datePoint))), ZoneId.systemDefault())).
                        collect(Collectors.toList());
                LocalDateTime now = LocalDateTime.now();
                // noneMatch on an empty stream is true, so an empty date column leaves predictable
                // true and lets the next branch run.
                predictable = localDateTimes.stream().noneMatch(localDateTime -> localDateTime.isAfter(now));
                // getPredictData repeats the empty-date check and also requires the intention's
                // end date to lie in the future. A false return leaves the chart untouched.
                if (dateList.isEmpty() && predictable) {
                    predicted = predictData(params, aiResolvedChartDTO);
                    if (predicted) {
                        setFitWhenPredicted((VanChart) aiResolvedChartDTO.getOriginData());
                        // Quoted info must be present on params here. A predicted chart is marked
                        // as not quotable.
                        params.getQuotedInfo().setQuotedEnable(false);
                        params.getQuotedInfo().setQuotedStatusType(QuotedStatusType.UNSUPPORTED);
                    }
                }
            }
        }
        // Predicted charts keep this empty result, so they carry no outliers or recommended
        // questions.
        OutlierCheckResult outlierCheckResult = new OutlierCheckResult();
        if (!predicted) {
            outlierCheckResult = outlierCheckService.checkOutliersAndGenerateRecommendQuestions(intention,
                    status, chartType, modelId, aiResolvedChartDTO.getOriginData(), aiResolvedChartDTO.getWidgetBean(),
                    subjectSessionInfo, userAuthority);
        }
        aiResolvedChartDTO.setOutlierCheckResult(outlierCheckResult);
        aiResolvedChartDTO.setPredictable(predictable);
        aiResolvedChartDTO.setPredicted(predicted);
        return aiResolvedChartDTO;
    }

    /**
     * Combines the session and status gate with the structural checks of the private
     * isPredictable. The chart type comes from the DTO, not from getFinalChartType, so the DTO
     * should be built from the same params.
     */
    @Override
    public boolean isPredictable(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO) {
        ConversationChatSession conversationSession = params.getConversationSession();
        Intention intention = params.getIntention();
        IntentionStatus status = params.getStatus();
        ChartType chartType = aiResolvedChartDTO.getChartType();
        boolean environmentSupport = (status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT) && conversationSession.enablePredict();
        return environmentSupport && isPredictable(intention, status, chartType, aiResolvedChartDTO.getOriginData());
    }


    /**
     * Maps the intention to behaviours on the calling thread. On the pool, as an edit-session
     * event, it generates the widget and executes it through WidgetExecutePerformanceRecorder to
     * capture both the result and the executed SQL. It also translates the widget, only to learn
     * whether its engine is direct. After the timed wait it adds table update info for non-DC
     * subjects and metric unit labels. It returns a DTO with a fresh chart id and both prediction
     * flags false.
     */
    @Override
    public AIResolvedChartDTO getBasicAiResolvedChartDTO(ChartResolutionParams params) {
        ConversationSubjectSessionInfo subjectSessionInfo = params.getSubjectSessionInfo();
        Intention intention = params.getIntention();
        IntentionStatus status = params.getStatus();
        String modelId = params.getModelId();
        UserAuthority userAuthority = params.getUserAuthority();
        Locale locale = resolveLocale(params);
        ChartType chartType = getFinalChartType(subjectSessionInfo.getSchemaBean(), intention, status, params.getChartType());
        String query = params.getQuery();
        //在线制图预加载数据信息
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = subjectSessionInfo.getPreLoadFieldConfig();
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        String subjectId = schemaBean.getSubjectId();
        // transferIntent returns an empty list for a null intention. It iterates the preload
        // config list, which therefore must not be null.
        List<GlobalBehaviour> behaviours = transferIntent(status, intention, modelId, schemaBean, preLoadFieldConfigDTOS,
                locale);
        // A new random id is made on each call, so resolving the same question twice yields two
        // different chart ids.
        String chartId = UUID.randomUUID().toString();
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
        // These holders carry values set inside the pooled task back to the caller. They are read
        // only after the timed wait on that task's future.
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        AtomicReference<List<String>> sqlListAtomicReference = new AtomicReference<>();
        AtomicBoolean isDirectDatasource = new AtomicBoolean(false);
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            FineLoggerFactory.getLogger().info("[ConversationCalculationService] calculate query: " + query);
            // Generation, debug saving and execution are passed as a single event to
            // executeEventWithEditSession, together with the subject id and edit session keys in
            // sessionOpenInfo.
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                widgetBean.set(widgetGenerator.generateWidget(behaviours, chartType, subjectSessionInfo, intention, userAuthority, subjectSessionInfo.getFineReportPool()));
                WidgetBean widget = widgetBean.get();
                //在主题中添加并保存组件
                // 如果是Debug模式，则将组件添加到主题中显示
                if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
                    // Runs only when the system property ai.debug is exactly "true". An unset
                    // property compares unequal through the null-safe StringUtils.equals. The
                    // widget is renamed and saved into the subject before it is executed.
                    addWidgetInSubject(subjectSessionInfo, userAuthority, query, widget);
                }
                // Checked exceptions from execution or translation are wrapped as RuntimeException
                // so they can leave the lambda. They reach the caller through the future wait.
                try {
                    // The same Parameters instance goes to the recorder and to
                    // UrlParameterProcessor, so execution and translation see identical
                    // parameters.
                    Parameters parameters = new Parameters();
                    WidgetExecutePerformanceRecorder widgetExecute = new WidgetExecutePerformanceRecorder(widget, userAuthority, parameters);
                    preViewResultAtomicReference.set(widgetExecute.getBIResult());
                    sqlListAtomicReference.set(widgetExecute.getExecuteSQLs());
                    FineWidget fineWidget = DashboardRecorders.withRecord(DashboardRecordPoints.FineWidgetBuild, () -> {
                        return FineWidgetTranslatorManager.translate(widget, userAuthority, new FineWidgetProcessor[]{new UrlParameterProcessor(parameters)});
                    });
                    // Only the engine provider type matters here. A DirectWidgetEngineProvider
                    // marks the result as direct; any other provider leaves the flag false.
                    WidgetEngineProvider widgetEngineProvider = WidgetSourceEngineUtils.getEngineProvider(fineWidget.getWidgetSource());
                    if (widgetEngineProvider instanceof DirectWidgetEngineProvider) {
                        isDirectDatasource.set(true);
                    }
                    FineLoggerFactory.getLogger().info("get preViewResult success");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            return preViewResultAtomicReference.get();
        });
        // Blocks the caller until the task returns or the timeout in ConcurrentUtils expires. The
        // side outputs below are read only after this wait.
        BIResult biPreviewResult = ConcurrentUtils.futureGetWithTimeout(resultFuture);
        List<String> sqlList = sqlListAtomicReference.get();
        List<TableUpdateInfoDTO> tableUpdateInfoDTOS = null;
        // DC subjects skip the lookup entirely, which leaves the list null rather than empty.
        if (!ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            tableUpdateInfoDTOS = getTableUpdateInfoDTOS(locale, userAuthority, biPreviewResult, schemaBean, subjectId, widgetBean.get());
        }
        AIResolvedChartDTO aiResolvedChartDTO = new AIResolvedChartDTO(
                params.getTransferredQuestion(),
                subjectSessionInfo.getSubjectId(),
                modelId,
                intention,
                chartType,
                status,
                params.getChartDescription(),
                params.getResultAnalysis(),
                params.getChartConclusionContent(),
                biPreviewResult,
                widgetBean.get(),
                false,
                false,
                chartId,
                null,
                tableUpdateInfoDTOS,
                params.getQuotedInfo());
        // Copied only when present, so the DTO's own default stays in place otherwise.
        if (params.getParsedQuery() != null) {
            aiResolvedChartDTO.setParsedQuery(params.getParsedQuery());
        }
        aiResolvedChartDTO.setSqlList(sqlList);
        aiResolvedChartDTO.setIsDirectDatasource(isDirectDatasource.get());
        // getMetricUnitList casts the widget to TableWidgetBean, so every widget reaching here
        // must be one.
        aiResolvedChartDTO.setMetricUnitList(getMetricUnitList(widgetBean.get(), subjectId));
        return aiResolvedChartDTO;

    }

    /**
     * The chart type service can only force DETAIL_TABLE. For any other verdict the requested type
     * is returned unchanged, including null.
     */
    private ChartType getFinalChartType(SubjectSchemaBean subjectSchemaBean, Intention intention, IntentionStatus status, ChartType chartType) {
        return ChartType.DETAIL_TABLE.equals(chartTypeService.getChartType(subjectSchemaBean, status, intention)) ? ChartType.DETAIL_TABLE : chartType;
    }

    /**
     * Builds a field id to preload config map that holds only configs with a data format. DC
     * subjects take them from dcPreloadService; others take them from the subject's preload record
     * and get an empty list when that record or its config list is missing. Each widget dimension
     * whose field id is in the map adds one label. A display name that is already labelled is
     * skipped, so the first dimension with that name wins. Collectors.toMap throws
     * IllegalStateException if two configs share a field id.
     */
    private List<MetricUnitBean> getMetricUnitList(WidgetBean widgetBean, String subjectId) {
        List<MetricUnitBean> metricUnitBeanList = new ArrayList<>();
        Map<String, PreloadFieldConfigBean> filedConfigMap;
        // A DC subject with no dcPreloadService falls through to the preload repository branch.
        if (ConversationSubjectUtil.isDCSubjectId(subjectId) && dcPreloadService != null) {
            filedConfigMap = dcPreloadService.getFieldConfigs().
                    stream().map(c -> c.toBean(subjectId)).filter(f -> f.getDataFormat() != null).collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, (fieldConfig) -> fieldConfig));
        } else {
            PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
            if (preloadSubject == null || preloadSubject.getFieldsPreloadConfig() == null) {
                return metricUnitBeanList;
            }
            filedConfigMap = preloadSubject.getFieldsPreloadConfig().stream().filter(f -> f.getDataFormat() != null).collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId,
                    f -> f));
        }
        TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
        for (WidgetDimensionBean dimensionBean : tableWidgetBean.getDimensions().values()) {
            String fieldName = dimensionBean.getName();
            // DC widgets carry encoded field ids. They are decoded before the lookup so that they
            // can match DC configs.
            String fieldId = ConversationSubjectUtil.isDCSubjectId(subjectId) ? ServiceFieldIdUtils.getDecodeFieldNameFromFineFieldId(dimensionBean.getFieldId()) : dimensionBean.getFieldId();
            if (filedConfigMap.containsKey(fieldId)) {
                if (metricUnitBeanList.stream().noneMatch(b -> StringUtils.equals(b.getTransferName(), fieldName))) {
                    PreloadFieldConfigBean preloadFieldConfigBean = filedConfigMap.get(fieldId);
                    String suffix = preloadFieldConfigBean.getDataFormat().getSuffix();
                    NumberUnit numberUnit = preloadFieldConfigBean.getDataFormat().getNumberUnit();
                    // && binds tighter than ||, so a label is added when the number unit is set
                    // and not NONE, or when the suffix is non-empty. The label is the localized
                    // unit text followed by the suffix. With unit null and suffix "%", the label
                    // is "%". With unit NONE and suffix "%", the NONE key's localized text still
                    // comes first. With unit NONE and an empty suffix, nothing is added.
                    if (numberUnit != null && numberUnit != NumberUnit.NONE || StringUtils.isNotEmpty(suffix)) {
                        metricUnitBeanList.add(new MetricUnitBean(fieldName, String.format("%s%s", numberUnit == null ? "" : ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(numberUnit.getLocalKey()), suffix == null ? "" : suffix)));
                    }
                }
            }
        }
        return metricUnitBeanList;
    }

    /**
     * Parses the preview result to find the fields it uses and maps each field to its table
     * through the schema; fields not in the schema are dropped. Tables whose engine type is
     * "spider" are marked, and update status is fetched only if at least one such table exists.
     * Each table yields a DTO with engine "spider" or "direct". Spider tables get the end time and
     * has-data flag from their status, or false and null when no status matches. Direct tables get
     * neither.
     */
    @NotNull
    private List<TableUpdateInfoDTO> getTableUpdateInfoDTOS(
            Locale locale,
            UserAuthority userAuthority, BIResult biPreviewResult,
            SubjectSchemaBean schemaBean,
            String subjectId,
            WidgetBean widgetBean) {
        // Field ids come from the parsed chart data, so only fields that appear in this result
        // contribute tables.
        ChartDataBean chartDataBean = getChartDataBean(biPreviewResult, widgetBean, locale);
        Set<String> tableIds = chartDataBean.getFieldIds().stream()
                .map(schemaBean::findFieldDataBeanByFieldId)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(TableFieldDataBean::getTableId)
                .collect(Collectors.toSet());
        Set<String> spiderTableIds = tableIds.stream().filter(id -> {
            Optional<TableSchemaBean> tableSchemaBean = schemaBean.findTableByTableId(id);
            return tableSchemaBean.map(tableBean -> tableBean.getEngineType().equals("spider")).orElse(false);
        }).collect(Collectors.toSet());
        Map<String, TableUpdateStatusResultBean> tableIdToUpdateStatus;
        if (!spiderTableIds.isEmpty()) {
            FineTableUpdateService fineTableUpdateService = (FineTableUpdateService) StableManager.getContext().getBean(FineTableUpdateService.class);
            // The assertion is evaluated only when the JVM runs with assertions enabled.
            assert fineTableUpdateService != null;

            // Status beans are keyed by their table's name, while the lookup below uses table ids.
            // A status is therefore found only where that name equals the table id.
            List<TableUpdateStatusResultBean> subjectUpdateCombinedStatus = fineTableUpdateService.getSubjectUpdateCombinedStatus(subjectId, userAuthority);
            //获取表id与更新状态的映射，当subjectUpdateCombinedStatus中有多个id相同的元素时，将后续的值覆盖前面的值
            tableIdToUpdateStatus = subjectUpdateCombinedStatus.stream().collect(Collectors.toMap(bean -> bean.getTable().getName(),
                    bean -> bean,
                    (a, b) -> b));
        } else {
            tableIdToUpdateStatus = new HashMap<>();
        }
        // Tables come from a set, so the order of the returned list is not defined.
        List<TableUpdateInfoDTO> tableUpdateInfoDTOS = tableIds.stream().map(id -> {
            TableUpdateInfoDTO tableUpdateInfoDTO = new TableUpdateInfoDTO();
            tableUpdateInfoDTO.setTableId(id);
            //spiderTableIds表示分布式回流的表id, 非spider表为直连表
            boolean isSpider = spiderTableIds.contains(id);
            tableUpdateInfoDTO.setEngineType(isSpider ? "spider" : "direct");
            if (isSpider) {
                if (tableIdToUpdateStatus.containsKey(id)) {
                    TableUpdateStatusResultBean tableUpdateStatusResultBean = tableIdToUpdateStatus.get(id);
                    tableUpdateInfoDTO.setUpdateTime(tableUpdateStatusResultBean.getEndTime());
                    tableUpdateInfoDTO.setHasUpdated(tableUpdateStatusResultBean.isHasdata());
                } else {
                    tableUpdateInfoDTO.setHasUpdated(false);
                    tableUpdateInfoDTO.setUpdateTime(null);
                }
            }
            return tableUpdateInfoDTO;
        }).collect(Collectors.toList());
        return tableUpdateInfoDTOS;
    }

    private static void getFieldIdForTablePreviewResult(TableWidgetBean widgetBean, ChartDataBean chartDataBean) {
        chartDataBean.setFieldIds(new ArrayList<>());
        Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
        chartDataBean.getDIds().forEach(dId -> {
            WidgetDimensionBean widgetDimensionBean = dimensions.get(dId);
            if (widgetDimensionBean != null && widgetDimensionBean.getFieldId() != null) {
                chartDataBean.getFieldIds().add(widgetDimensionBean.getFieldId());
            }
        });
    }

    /**
     * Returns true only when the forecast call produced data. In that case the chart has already
     * been modified in place.
     */
    private boolean predictData(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO) {
        List<FieldDataDTO> predictedData = getPredictData(params, aiResolvedChartDTO);
        if (!predictedData.isEmpty()) {
            fillPredictDataToChart(params, aiResolvedChartDTO, predictedData);
            return true;
        }
        return false;
    }


    /**
     * Changes the preview VanChart in place. The date, first-metric and series columns are the
     * live lists from the first geom's data model, so appending forecast points to them grows the
     * chart itself. Each non-date dimension column whose intention filter has a value receives
     * that value once per added point, keeping all touched columns the same length. Afterwards an
     * empty metric column is filled from a non-empty one, the geom is drawn dashed in the forecast
     * colour, and the BI result is set to the same changed origin object.
     */
    @Override
    public void fillPredictDataToChart(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO, List<FieldDataDTO> predictedData) {
        SubjectSchemaBean schemaBean = params.getSubjectSessionInfo().getSchemaBean();
        VanChart vanChartPreviewResult = (VanChart) aiResolvedChartDTO.getOriginData();
        TableWidgetBean tableWidgetBean = (TableWidgetBean) aiResolvedChartDTO.getWidgetBean();
        List<Object> dateList = getDateListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        List<Object> metricListIfPredictable = getMetricListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // Only the first geom is read and changed. The data model returned here backs all column
        // lists used below.
        Geom geom = vanChartPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        //维度字段名 -> 维度字段值 用于填充维度字段
        List<Field> fields = dataModel.getFields();
        //从intention中找到维度字段的取值
        List<DimensionFilter> dimensionFilterList = params.getIntention().getDimension_filter_list();
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
        // Keyed by column position, because fields are listed in the same order as the columns in
        // colData.
        Map<Integer, Object> dimensionIndexToFilterValue = getDimensionFilterIndexToValue(fields, dimensions, schemaBean, dimensionFilterList);
        List<List<Object>> colData = dataModel.getColData();
        String metricFieldName = getMetricFieldNameIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // A value of -1 means the chart has no series column. Null is then passed on and no series
        // values are appended.
        int spiderTargetIndex = getTargetFieldIndex(geom);
        List<Object> spiderTargetItem = spiderTargetIndex == -1 ? null : colData.get(spiderTargetIndex);
        addPredictedDataInPreviewResult(params.getIntention(), predictedData, dateList, spiderTargetItem, metricListIfPredictable, dimensionIndexToFilterValue, colData);
        List<List<Object>> allMetricListIfPredictable = getAllMetricListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // Runs after appending, so the copied values include the forecast points.
        fillEmptyList(allMetricListIfPredictable);
        setColorAndDashed(geom, metricFieldName);
        resetRangeColor(vanChartPreviewResult);
        // Origin data and BI result end up referring to the same changed chart object.
        aiResolvedChartDTO.setBIResult(aiResolvedChartDTO.getOriginData());
    }

    /**
     * Requires a VanChart preview result and at least one date range on the intention; otherwise
     * it throws. The end of the first range comes from its to_date through DateRangeUtil, or is
     * now when to_date is empty. History is fetched and forecast only when the chart has no date
     * values and that end lies after the current time. Every other case returns an empty list.
     */
    @Override
    public List<FieldDataDTO> getPredictData(ChartResolutionParams params, AIResolvedChartDTO aiResolvedChartDTO) {
        TableWidgetBean tableWidgetBean = (TableWidgetBean) aiResolvedChartDTO.getWidgetBean();
        BIResult biPreviewResult = aiResolvedChartDTO.getOriginData();
        if (!(biPreviewResult instanceof VanChart)) {
            throw new RuntimeException("unexpected preview result type");
        }
        VanChart vanChartPreviewResult = (VanChart) biPreviewResult;
        List<Object> dateList = getDateListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        List<DateRange> dateRangeList = params.getIntention().getDate_range_list();
        DateRange dateRange = dateRangeList.get(0);
        String toDate = dateRange.getTo_date();
        LocalDateTime toLocalDateTime;
        if (StringUtils.isNotEmpty(toDate)) {
            toLocalDateTime = DateRangeUtil.getEndDate(toDate);
        } else {
            toLocalDateTime = LocalDateTime.now();
        }
        // With an empty to_date, the end comes from an earlier now() call, which is never after
        // the later now(). Such intentions therefore never predict.
        if (dateList.isEmpty() && toLocalDateTime.isAfter(LocalDateTime.now())) {
            List<FieldDataDTO> historyData = getHistoryData(params);
            return predict(historyData);
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * 根据意图的日期范围过滤预测数据
     *
     * @param predictData 原始预测数据
     * @param intention  意图对象
     * @return 过滤后的预测数据
     */
    @Override
    public List<FieldDataDTO> filterPredictDataByDateRange(List<FieldDataDTO> predictData, Intention intention) {
        // Each of these early returns hands back the same list that was passed in, unfiltered.
        if (intention == null) {
            return predictData;
        }
        
        List<DateRange> dateRangeList = intention.getDate_range_list();
        if (dateRangeList.isEmpty()) {
            return predictData;
        }
        
        DateRange dateRange = dateRangeList.get(0);
        String fromDate = dateRange.getFrom_date();
        String toDate = dateRange.getTo_date();
        
        // 如果没有明确的日期范围，返回原始数据
        if (StringUtils.isEmpty(fromDate) || StringUtils.isEmpty(toDate)) {
            return predictData;
        }
        
        // 获取意图的起始和结束日期
        LocalDateTime fromLocalDateTime = DateRangeUtil.getStartDate(fromDate);
        LocalDateTime toLocalDateTime = DateRangeUtil.getEndDate(toDate);
        
        // 获取预测数据的日期字段和指标字段
        FieldDataDTO predictedDateDTO = predictData.get(0);
        FieldDataDTO predictedMetricDTO = predictData.get(1);
        List<Object> dateDataList = predictedDateDTO.getData();
        List<Object> metricDataList = predictedMetricDTO.getData();
        
        // 过滤和记录符合日期范围的预测数据点
        List<Object> filteredDateData = new ArrayList<>();
        List<Object> filteredMetricData = new ArrayList<>();
        
        for (int i = 0; i < dateDataList.size(); i++) {
            String predictedDateStr = dateDataList.get(i).toString();
            // Dates are epoch-millisecond numbers in string form. The window is inclusive at both
            // ends: a point exactly at the start or end is kept, and one a millisecond past the
            // end is dropped. So in a forecast of five points where two fall beyond the
            // intention's end, three remain.
            LocalDateTime predictedDate = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(Long.parseLong(predictedDateStr)),
                    ZoneId.systemDefault()
            );
            
            // 检查是否在意图日期范围内
            if ((predictedDate.isAfter(fromLocalDateTime) && predictedDate.isBefore(toLocalDateTime)) ||
                    predictedDate.isEqual(fromLocalDateTime) || 
                    predictedDate.isEqual(toLocalDateTime)) {
                
                filteredDateData.add(dateDataList.get(i));
                filteredMetricData.add(metricDataList.get(i));
            }
        }
        
        // 创建过滤后的预测数据
        List<FieldDataDTO> filteredPredictData = new ArrayList<>();
        
        // 创建过滤后的日期字段DTO
        FieldDataDTO filteredDateDTO = new FieldDataDTO();
        // The new DTOs copy type, name, time unit and the start and end dates from the unfiltered
        // forecast. Those dates can therefore still describe points that were dropped.
        filteredDateDTO.setFieldType(predictedDateDTO.getFieldType());
        filteredDateDTO.setFieldName(predictedDateDTO.getFieldName());
        filteredDateDTO.setStartDate(predictedDateDTO.getStartDate());
        filteredDateDTO.setEndDate(predictedDateDTO.getEndDate());
        filteredDateDTO.setTimeUnit(predictedDateDTO.getTimeUnit());
        filteredDateDTO.setData(filteredDateData);
        filteredPredictData.add(filteredDateDTO);
        
        // 创建过滤后的指标字段DTO
        FieldDataDTO filteredMetricDTO = new FieldDataDTO();
        filteredMetricDTO.setFieldType(predictedMetricDTO.getFieldType());
        filteredMetricDTO.setFieldName(predictedMetricDTO.getFieldName());
        filteredMetricDTO.setStartDate(predictedMetricDTO.getStartDate());
        filteredMetricDTO.setEndDate(predictedMetricDTO.getEndDate());
        filteredMetricDTO.setTimeUnit(predictedMetricDTO.getTimeUnit());
        filteredMetricDTO.setData(filteredMetricData);
        filteredPredictData.add(filteredMetricDTO);
        
        return filteredPredictData;
    }

    /**
     * Works on each geom whose first aesthetic is a colour scale with a range. It removes the
     * first occurrence of YELLOW and reinserts it at position 1: a range of A, B, YELLOW becomes
     * A, YELLOW, B, and A, B becomes A, YELLOW, B. The insert throws IndexOutOfBoundsException if
     * the range is empty after removal. Every geom must have at least one aesthetic.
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

    /**
     * For each non-date dimension column, finds the schema field behind it. It then finds the
     * first intention filter naming the same table and field and records that filter's first value
     * under the column's index. For example, a filter with values A and B on that field puts A
     * under the column's position. Filters with no values are ignored, and a field whose table
     * cannot be found throws "table not found".
     */
    @NotNull
    private static Map<Integer, Object> getDimensionFilterIndexToValue(List<Field> fields, Map<String, WidgetDimensionBean> dimensions, SubjectSchemaBean schemaBean, List<DimensionFilter> dimensionFilterList) {
        //field在列数据中的位置是跟随fields的
        Map<Integer, Object> dimensionIndexToFilterValue = new HashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (WidgetDimensionUtils.isDimension(widgetDimensionBean)) {
                if (WidgetDimensionUtils.isDate(widgetDimensionBean)) {
                    continue;
                }
                Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(widgetDimensionBean.getFieldId());
                if (fieldDataBeanByFieldId.isPresent()) {
                    TableFieldDataBean tableFieldDataBean = fieldDataBeanByFieldId.get();
                    String tableId = tableFieldDataBean.getTableId();
                    TableSchemaBean tableSchemaBean = schemaBean.findTableByTableId(tableId).orElseThrow(() -> new RuntimeException("table not found"));
                    String tableName = tableSchemaBean.getTableName();
                    String fieldName = tableFieldDataBean.getFieldData().getField().getName();
                    final int finalI = i;
                    // Matching is by table name and field name, not by id, and only the first
                    // matching filter is used.
                    dimensionFilterList.stream().filter(dimensionFilter -> {
                        return StringUtils.equals(dimensionFilter.getDimension().getDefault_table(), tableName) && StringUtils.equals(dimensionFilter.getDimension().getTable_field(), fieldName);
                    }).findFirst().ifPresent(dimensionFilter -> {
                        if (!dimensionFilter.getValues().isEmpty()) {
                            //只取第一个值
                            dimensionIndexToFilterValue.put(finalI, dimensionFilter.getValues().get(0));
                        }
                    });
                }
            }
        }
        return dimensionIndexToFilterValue;
    }

    /**
     * Copies the first non-empty metric column into the first empty one, so columns [] and [1, 2]
     * become [1, 2] and [1, 2]. Only one empty column is filled. When no column is empty, the
     * values go into a list that is then discarded.
     */
    private static void fillEmptyList(List<List<Object>> allMetricListIfPredictable) {
        List<Object> notEmptyList = allMetricListIfPredictable.stream().filter(list -> !list.isEmpty()).findFirst().orElse(new ArrayList<>());
        List<Object> emptyList = allMetricListIfPredictable.stream().filter(List::isEmpty).findFirst().orElse(new ArrayList<>());
        emptyList.addAll(notEmptyList);
    }

    /**
     * Returns the first field whose group id contains the text "target-name-field-id", or -1. A
     * null group id never matches because StringUtils.contains is null-safe.
     */
    private static int getTargetFieldIndex(Geom geom) {
        int spiderTargetIndex = -1;
        for (int i = 0; i < geom.getDataModel().getFields().size(); i++) {
            if (StringUtils.contains(geom.getDataModel().getFields().get(i).getGroupId(), "target-name-field-id")) {
                spiderTargetIndex = i;
                break;
            }
        }
        return spiderTargetIndex;
    }

    /**
     * Filters the forecast by the intention's date range. For each remaining point, it appends one
     * value to every column it touches: the filter value to each mapped dimension column, the date
     * as a string to the date column, null to the series column when present, and the forecast
     * metric to the metric column. With three forecast points of which two fall in range, each
     * touched column grows by two.
     */
    private void addPredictedDataInPreviewResult(
            @NotNull Intention intention,
            List<FieldDataDTO> predictedData,
            List<Object> dateList,
            @Nullable List<Object> spiderTargetItem,
            List<Object> metricListIfPredictable,
            Map<Integer, Object> dimensionIndexToFilterValue,
            List<List<Object>> colData) {
        // 根据意图的日期范围过滤预测数据
        List<FieldDataDTO> filteredPredictData = filterPredictDataByDateRange(predictedData, intention);
        
        // The filtered forecast must keep the date-then-metric order with two entries.
        FieldDataDTO predictedDateDTO = filteredPredictData.get(0);
        FieldDataDTO predictedMetricDTO = filteredPredictData.get(1);
        List<Object> dateDataList = predictedDateDTO.getData();
        for (int i = 0; i < dateDataList.size(); i++) {
            String predictedFromDateStr = dateDataList.get(i).toString();
            //fill the dimension field
            for (Map.Entry<Integer, Object> filterIndexToValue : dimensionIndexToFilterValue.entrySet()) {
                Integer filterIndex = filterIndexToValue.getKey();
                List<Object> values = colData.get(filterIndex);
                values.add(filterIndexToValue.getValue());
            }
            dateList.add(predictedFromDateStr);
            if (spiderTargetItem != null) {
                //系列字段默认值为空
                spiderTargetItem.add(null);
            }
            metricListIfPredictable.add(predictedMetricDTO.getData().get(i));
        }
    }

    /**
     * Accepts only a single-metric line: status INTENT_PASS or DSL_TO_INTENT, chart SERIES_LINE,
     * exactly one calculation, one date range and one time unit, and no dimensions or calculation
     * filters. It first rejects null intentions, serial-line intentions, VanChart results without
     * geoms or without a first data model, intentions using expressions, and a first calculation
     * classified as AUM. Results that are not VanChart skip the geom check.
     */
    private boolean isPredictable(Intention originIntention, IntentionStatus status, ChartType chartType, BIResult biPreviewResult) {
        if (originIntention != null) {
            if (IntentionClassifierHelper.isSerialLine(originIntention)) {
                return false;
            }
            if (biPreviewResult instanceof VanChart) {
                VanChart previewResult = (VanChart) biPreviewResult;
                if (previewResult.getGeoms() == null || previewResult.getGeoms().length == 0 || previewResult.getGeoms()[0].getDataModel() == null) {
                    return false;
                }
            }
            if (IntentionUtils.existExpression(originIntention)) {
                return false;
            }
            List<Calculation> calculationList = originIntention.getCalculation_list();
            if (!calculationList.isEmpty() && IntentionUtils.isAUM(calculationList.get(0), originIntention)){
                return false;
            }
            List<DimensionModel> dimensionList = originIntention.getDimension_list();
            List<TimeUnit> timeUnitList = originIntention.getTime_unit_list();
            List<DateRange> dateRangeList = originIntention.getDate_range_list();
            List<CalculationFilter> calculationFilterList = originIntention.getCalculation_filter_list();
            return (status == IntentionStatus.INTENT_PASS || status == IntentionStatus.DSL_TO_INTENT) && chartType == ChartType.SERIES_LINE && calculationList.size() == 1 && dimensionList.isEmpty() && dateRangeList.size() == 1 && timeUnitList.size() == 1 && calculationFilterList.isEmpty();
        }
        return false;
    }


    /**
     * Throws PredictUnSupportMultiMetricException when the data model is null. Walks fields in
     * column order and returns the live column of the first date dimension, so callers that append
     * to it change the chart. The walk stops with a new empty list at the first field not found
     * among the widget's dimensions, even if a date field follows. Fields of date then metric
     * return column 0.
     */
    private static List<Object> getDateListIfPredictable(VanDataModelProvider dataModel, TableWidgetBean widgetBean) {
        if (isMultiMetric(dataModel)) {
            throw new PredictUnSupportMultiMetricException("[FineConversationCalculationService] predict has multi metric");
        }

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
     * A null data model is the only condition reported as multi metric; nothing else is inspected.
     */
    private static boolean isMultiMetric(VanDataModelProvider dataModel) {
        return dataModel == null;
    }

    /**
     * Reads the first geom, so the chart must have at least one.
     */
    private static List<Object> getDateListIfPredictable(VanChart vanChartPreviewResult, TableWidgetBean widgetBean) {
        return getDateListIfPredictable(vanChartPreviewResult.getGeoms()[0].getDataModel(), widgetBean);
    }

    /**
     * Same walk as the date lookup, but returns the live column of the first number or counter
     * dimension. It returns a new empty list when an unmapped field comes first or no metric
     * exists.
     */
    private static List<Object> getMetricListIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean) {
        Geom geom = biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        for (int i = 0; i < dataModel.getFields().size(); i++) {
            Field field = dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if (widgetDimensionBean == null) {
                return new ArrayList<>();
            }
            if (DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean) || DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)) {
                return dataModel.getColData().get(i);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Collects the live columns of every number or counter dimension in field order. An unmapped
     * field anywhere discards the columns already collected and returns an empty list.
     */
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

    /**
     * Name of the first metric field, later used as the colour-map key for the forecast. It is
     * null when an unmapped field comes first or no metric exists.
     */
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

    /**
     * Looks up the chat session and the history round for the query id, throwing
     * AIQueryHistoryRoundNotFoundException if the round is absent. It takes each stored chart's
     * widget, or rebuilds it on the calling thread, and rejects a round without charts. All
     * widgets are then executed one after another in a single event submitted to the pool. The
     * results follow the order of the stored charts, and any FineEngineException aborts the whole
     * batch.
     */
    @Trace
    @Override
    public List<BIResult> getDataFromQueryId(String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyDetail = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
        List<WidgetBean> widgetBeanList = historyDetail.getResolvedCharts().stream().map(chart -> getOrRebuildWidgetBeanIfNecessary(chart, subjectSessionInfo, userAuthority)).collect(Collectors.toList());
        if (widgetBeanList.isEmpty()) {
            throw new RuntimeException("widgetBeanList is empty");
        }
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
        Future<List<BIResult>> resultFuture = conversationThreadPool.submit(() -> {
            List<AtomicReference<BIResult>> preViewResultAtomicReference = new ArrayList<>();
            FineLoggerFactory.getLogger().info("[ConversationCalculationService] get data from queryId: " + queryId);
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                try {
                    for (WidgetBean bean : widgetBeanList) {
                        // Beans that are neither detail nor chart widgets are cast to
                        // TableWidgetBean and have their page reset to REFRESH before execution.
                        if (!(bean instanceof DetailWidgetBean) && !(bean instanceof VanChartWidgetBean)) {
                            ((TableWidgetBean) bean).setPage(REFRESH);
                        }
                        preViewResultAtomicReference.add(new AtomicReference<>(executorServiceAdapter.getPreviewResult(bean, userAuthority, new Parameters())));
                    }
                } catch (FineEngineException e) {
                    throw new RuntimeException(e);
                }
            }, sessionOpenInfo);
            // The loop fills one holder per widget, so the list matches widgetBeanList in size and
            // order.
            return preViewResultAtomicReference.stream().map(AtomicReference::get).collect(Collectors.toList());
        });
        return ConcurrentUtils.futureGetWithTimeout(resultFuture);
    }

    /**
     * A stored widget bean is returned as is. Otherwise a new one is generated from the chart's
     * stored status, intention, model id and chart type with the user's language. Generation is
     * handed to executeEventWithEditSession from the calling thread rather than the pool.
     */
    private WidgetBean getOrRebuildWidgetBeanIfNecessary(ConversationResolvedChart resolvedChart, ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority) {
        if (resolvedChart.getWidgetBean() != null) {
            return resolvedChart.getWidgetBean();
        }
        List<GlobalBehaviour> behaviours = transferIntent(
                resolvedChart.getIntentionStatus(),
                resolvedChart.getIntention(),
                resolvedChart.getModelId(), subjectSessionInfo, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            widgetBean.set(widgetGenerator.generateWidget(behaviours, resolvedChart.getChartType(), subjectSessionInfo, resolvedChart.getIntention(), userAuthority, subjectSessionInfo.getFineReportPool()));
        }, sessionOpenInfo);
        return widgetBean.get();
    }

    /**
     * Executes a given widget as an event submitted to the pool. Before that, it checks whether
     * any history round already holds a resolved chart with the same widget id, skipping null
     * chart lists and null charts.
     */
    @Trace
    @Override
    public BIResult getPreviewResult(
            final ConversationSession conversationSession,
            final ConversationSubjectSessionInfo subjectSessionInfo,
            final UserAuthority userAuthority, @NotNull final String query, final WidgetBean widget) {
        boolean widgetExist = conversationSession.getHistoryRoundList().stream().map(ConversationHistoryRound::getResolvedCharts).filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).anyMatch(resolvedChart -> resolvedChart.getWidgetBean() != null && StringUtils.equals(resolvedChart.getWidgetBean().getWid(), widget.getWid()));
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                FineLoggerFactory.getLogger().info("[ConversationCalculationService] get preview result from query: " + query);
                // 如果是Debug模式，则将组件添加到主题中显示
                if (StringUtils.equals(System.getProperty("ai.debug"), "true") && !widgetExist) {
                    // The existence check keeps debug mode from saving the same widget into the
                    // subject a second time.
                    addWidgetInSubject(subjectSessionInfo, userAuthority, query, widget);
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

    /**
     * Runs synchronously on the calling thread without an edit-session event. It always maps the
     * intention with INTENT_PASS and draws a SERIES_LINE. The user's language is looked up
     * directly, so userAuthority must not be null.
     */
    @Trace
    @Override
    public BIResult getPreviewResultInSession(
            Intention intention,
            ConversationSubjectSessionInfo subjectSessionInfo,
            UserAuthority userAuthority,
            String modelId) {
        List<GlobalBehaviour> globalBehaviours = transferIntent(
                IntentionStatus.INTENT_PASS,
                intention,
                modelId,
                subjectSessionInfo.getSchemaBean(),
                subjectSessionInfo.getPreLoadFieldConfig(),
                ConversationI18nUtils.getLanguage(userAuthority.getUserId())
        );
        WidgetBean widgetBean = widgetGenerator.generateWidget(
                globalBehaviours,
                ChartType.SERIES_LINE,
                subjectSessionInfo,
                intention,
                userAuthority,
                subjectSessionInfo.getFineReportPool());
        try {
            return executorServiceAdapter.getPreviewResult(widgetBean, userAuthority, new Parameters());
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Follows the same pattern as the basic chart. The intention is mapped with the
     * attribution-analysis status, but the widget is still drawn as a SERIES_LINE, and only the
     * raw result is returned.
     */
    @Trace
    @Override
    public BIResult getAttributionAnalysisPreviewResult(
            final ConversationSession conversationSession,
            final UserAuthority userAuthority,
            final Intention intention,
            final String modelId,
            final String queryId) {
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = subjectSessionInfo.getPreLoadFieldConfig();
        List<GlobalBehaviour> behaviours = transferIntent(
                IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS,
                intention,
                modelId,
                subjectSessionInfo.getSchemaBean(),
                preLoadFieldConfigDTOS,
                ConversationI18nUtils.getLanguage(userAuthority.getUserId())
        );
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        Future<BIResult> resultFuture = conversationThreadPool.submit(() -> {
            AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
            conversationSessionSubjectService.executeEventWithEditSession(() -> {
                FineLoggerFactory.getLogger().info("[ConversationCalculationService] get attribution analysis preview result");
                widgetBean.set(widgetGenerator.generateWidget(behaviours, ChartType.SERIES_LINE, subjectSessionInfo, intention, userAuthority, subjectSessionInfo.getFineReportPool()));
                WidgetBean widget = widgetBean.get();
                //在主题中添加并保存组件
                // 如果是Debug模式，则将组件添加到主题中显示
                if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
                    // Debug widgets get a timestamped name here, since there is no user question
                    // to name them after.
                    String query = "ATTRIBUTION_ANALYSIS_ASSIST_" + System.currentTimeMillis();
                    addWidgetInSubject(subjectSessionInfo, userAuthority, query, widget);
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
     * Renames the passed widget to the query, a dash and the current local time in yyyy-MM-dd
     * HH:mm:ss form. It adds the widget to the subject in edit mode, then renames the new index
     * entry to the same name. Any failure is rethrown as RuntimeException, which aborts the
     * calling event.
     */
    private static void addWidgetInSubject(ConversationSubjectSessionInfo subjectSessionInfo, UserAuthority userAuthority, @NotNull String query, WidgetBean widget) {
        String widgetName = query + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        widget.setName(widgetName);
        FineWidgetIndexService fineWidgetIndexService = (FineWidgetIndexService) StableManager.getContext().getServiceBean(FineWidgetIndexService.class);
        try {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setSubjectId(subjectSessionInfo.getSubjectId());
            widgetAddRequestBean.setWidgetBean(widget);
            WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
            ResourceNameUpdateRequestBean resourceNameUpdateRequestBean = new ResourceNameUpdateRequestBean();
            resourceNameUpdateRequestBean.setNewName(widgetName);
            fineWidgetIndexService.renameWidgetInSubjectEdit(widgetIndexBean.getId(), resourceNameUpdateRequestBean, userAuthority);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the round or the chart's intention is missing. History data is gathered on
     * the calling thread, which is itself a full chart resolution. The forecast call, the widget
     * with its extra forecast metric and the splicing of predictCount forecast points then run in
     * an event submitted to the pool. The result pairs the raw forecast with a preview DTO flagged
     * predictable and predicted.
     */
    @Trace
    @Override
    public PredictDataDTO predict(String queryId, int predictCount, String chartId, String chatSessionId, UserAuthority userAuthority) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        Optional<ConversationHistoryRound> historyRoundOpt = conversationSession.getHistoryRoundByQueryId(queryId);
        if (!historyRoundOpt.isPresent()) {
            return null;
        }
        ConversationHistoryRound historyRound = historyRoundOpt.get();
        Intention intention = historyRound.getChartById(chartId).map(ConversationResolvedChart::getIntention).orElse(null);
        if (intention != null) {
            PredictDataDTO predictDataDTO = new PredictDataDTO();
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
            ChartResolutionParams params =
                    ChartResolutionParams.builder().userAuthority(userAuthority).intention(intention).conversationSession(conversationSession).subjectSessionInfo(subjectSessionInfo).modelId(historyRound.getModelId()).query(historyRound.getOriginQuery().getQuery()).aiFunction(AIFunction.CONVERSATION).locale(resolveLocale(userAuthority)).build();
            // No status is set on these params; getHistoryData builds its own with INTENT_PASS and
            // SERIES_LINE.
            List<FieldDataDTO> historyData = getHistoryData(params);
            SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(), subjectSessionInfo.getEditSession().getEditKeyId(), subjectSessionInfo.getEditSession().getEditSessionId());
            Future<AtomicReference<AIResolvedChartDTO>> referenceFuture = conversationThreadPool.submit(() -> {
                AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO = new AtomicReference<>();
                conversationSessionSubjectService.executeEventWithEditSession(() -> {
                    FineLoggerFactory.getLogger().info("[ConversationCalculationService] predict data for queryId: " + queryId);
                    // predict fills the history DTOs in place and returns the same list, so
                    // historyData and newData are one object from here on.
                    List<FieldDataDTO> newData = predict(historyData);
                    predictDataDTO.setPredictData(newData);
                    List<GlobalBehaviour> globalBehaviours = transferIntent(IntentionStatus.INTENT_PASS, intention, historyRound.getModelId(), subjectSessionInfo, resolveLocale(params));
                    // Appends a copy of the metric to globalBehaviours, so the widget generated
                    // next has an extra forecast column named forecastItemName.
                    String forecastItemName = getForecastItemNameAndCopyForecastItem(globalBehaviours);
                    calculatePreviewResult(userAuthority, globalBehaviours, subjectSessionInfo, intention, aiResolvedChartDTO, historyRound);
                    BIResult data = aiResolvedChartDTO.get().getOriginData();
                    // Splicing needs a chart result and a non-empty forecast. In every other case
                    // the plain result is still returned with both prediction flags set.
                    if (data instanceof VanChart && !newData.isEmpty()) {
                        VanChart vanChartPreviewResult = addPredictDataInResult(predictCount, (VanChart) data, forecastItemName, newData, (TableWidgetBean) aiResolvedChartDTO.get().getWidgetBean());
                        // The forecast column is styled on the second geom, which must exist.
                        setColorAndDashed(vanChartPreviewResult.getGeoms()[1], forecastItemName);
                        resetRangeColor(vanChartPreviewResult);
                        setFitWhenPredicted(vanChartPreviewResult);
                    }
                    aiResolvedChartDTO.get().setBIResult(data);
                    aiResolvedChartDTO.get().setPredictable(true);
                    aiResolvedChartDTO.get().setPredicted(true);
                }, sessionOpenInfo);
                return aiResolvedChartDTO;
            });
            // Blocks until the pooled work finishes or times out.
            AtomicReference<AIResolvedChartDTO> result = ConcurrentUtils.futureGetWithTimeout(referenceFuture);
            predictDataDTO.setPreviewData(result.get());
            return predictDataDTO;
        }
        return null;
    }

    /**
     * Delegates to the parser resolver and converts its result into chart data.
     */
    @Override
    public ChartDataBean getChartDataBean(final BIResult result, final WidgetBean widgetBean, final Locale language) {
        ChatResultData chatResultData = biResultParserResolver.parse(result, widgetBean, language);
        return chatResultData.toChartDataBean();
    }

    /**
     * Resolves the sentence as an INTENT_PASS SERIES_LINE chart through getAiResolvedChartDTO, so
     * prediction and the outlier check may also run. It then parses the resulting chart.
     */
    @Override
    public ChartDataBean getChartDataBean(Intention intention, QuerySentence querySentence, UserAuthority userAuthority, ConversationChatSession conversationSession, ConversationSubjectSessionInfo subjectSessionInfo) {
        ChartResolutionParams params = ChartResolutionParams.builder().status(IntentionStatus.INTENT_PASS).intention(intention).conversationSession(conversationSession).subjectSessionInfo(subjectSessionInfo).modelId(querySentence.getModelId()).chartType(ChartType.SERIES_LINE).userAuthority(userAuthority).query(querySentence.getQuery()).parsedQuery(querySentence).locale(resolveLocale(userAuthority)).build();
        AIResolvedChartDTO aiResolvedChartDTO = getAiResolvedChartDTO(params);
        return getChartDataBean(aiResolvedChartDTO.getOriginData(), aiResolvedChartDTO.getWidgetBean(), resolveLocale(params));
    }

    /**
     * Both facets must be present on the chart.
     */
    private static void setFitWhenPredicted(VanChart vanChartPreviewResult) {
        vanChartPreviewResult.getFacetX().setFit(true);
        vanChartPreviewResult.getFacetY().setFit(true);
    }

    /**
     * Runs on the current thread; predict calls it from inside its pooled event. Generates and
     * executes a SERIES_LINE widget. It stores a DTO with a fresh random chart id, no question,
     * description or analysis text, and the model id from the history round.
     */
    private void calculatePreviewResult(UserAuthority userAuthority, List<GlobalBehaviour> globalBehaviours, ConversationSubjectSessionInfo subjectSessionInfo, Intention intention, AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO, ConversationHistoryRound historyRound) {
        WidgetBean widgetBean = widgetGenerator.generateWidget(globalBehaviours, ChartType.SERIES_LINE, subjectSessionInfo, intention, userAuthority, subjectSessionInfo.getFineReportPool());
        //在主题中添加并保存组件
        // 如果是Debug模式，则将组件添加到主题中显示
        if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
            addWidgetInSubject(subjectSessionInfo, userAuthority, "predict_assist" + UUID.randomUUID(), widgetBean);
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
                subjectSessionInfo.getSubjectId(),
                historyRound.getModelId(),
                intention,
                ChartType.SERIES_LINE,
                IntentionStatus.INTENT_PASS,
                null,
                null,
                null,
                previewResult,
                widgetBean,
                true,
                true,
                UUID.randomUUID().toString(),
                null,
                null,
                null
        ));
    }

    /**
     * Works on the shared data model. The forecast column is found by name, and the column before
     * it is taken as the original metric, so the forecast column cannot be first. Example with
     * original 10, 12, 15, a forecast column of length 3, predictCount 2 and forecasts 16, 18:
     * original becomes 10, 12, 15, null, null; forecast becomes null, null, 15, 16, 18; dates gain
     * the first two forecast dates. Any other column of length 3 is padded by repeating its third
     * value.
     */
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
        if (predictItemIndex == -1) {
            throw new RuntimeException("predict field not found");
        }
        List<List<Object>> colData = vanDataModelProvider.getColData();
        // 预测列前一列为原指标列
        List<Object> originalData = colData.get(predictItemIndex - 1);
        // Size before padding; its last value becomes the start point of the forecast line.
        int originalSize = originalData.size();
        // 下面对原指标列添加了预测部分的空数据
        for (int i = 0; i < predictCount; i++) {
            originalData.add(null);
        }
        //对时间列添加部分数据
        List<Object> dateTimeList = getDateListIfPredictable(data.getShared().getData(), widgetBean);
        // The forecast must hold at least predictCount dates and values, or the loops below throw
        // IndexOutOfBoundsException.
        FieldDataDTO datePredict = newData.get(0);
        for (int i = 0; i < predictCount; i++) {
            Object date = datePredict.getData().get(i);
            dateTimeList.add(date);
        }
        //预测列处理
        List<Object> predictDataList = colData.get(predictItemIndex);
        int predictSize = predictDataList.size();
        // Rebuilt at its old length, with every slot null except the last, so the dashed forecast
        // line starts at the last real value.
        predictDataList.clear();
        for (int i = 0; i < predictSize; i++) {
            if (i == predictSize - 1) {
                //将上一个点的值作为预测列的起始点
                predictDataList.add(originalData.get(originalSize - 1));
            } else {
                predictDataList.add(null);
            }
        }
        //添加预测数据点
        FieldDataDTO metricPredict = newData.get(1);
        for (int i = 0; i < predictCount; i++) {
            predictDataList.add(metricPredict.getData().get(i));
        }
        //其他列字段的数据处理
        for (List<Object> colDatum : colData) {
            // Pads every shorter column to predictSize plus predictCount by repeating its element
            // at position predictSize minus 1. Columns already at that length, such as those
            // filled above, are left alone.
            while (colDatum.size() < predictSize + predictCount) {
                colDatum.add(colDatum.get(predictSize - 1));
            }
        }
        return data;
    }

    /**
     * For each behaviour whose item is a Metric, builds the forecast name: the first non-empty
     * alias, or else the metric name, followed by a dash and the localized text for
     * "BI-Design_Predict". With several metrics, the last one's name and target win, while
     * analysis copies from all of them accumulate. A select item at index 0 is then appended that
     * copies the target metric under the forecast name, with every copied alias set to that name.
     * Returns null and appends nothing when there is no metric.
     */
    @Nullable
    private static String getForecastItemNameAndCopyForecastItem(List<GlobalBehaviour> globalBehaviours) {
        String forecastItemName = null;
        CopyItem copyItem = null;
        List<AnalysisBehaviour> copyAnalysisBehaviours = new ArrayList<>();
        for (GlobalBehaviour globalBehaviour : globalBehaviours) {
            if (globalBehaviour.getItem() instanceof Metric) {
                copyItem = new CopyItem();
                String predictSuffix = String.format("-%s", ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("BI-Design_Predict"));
                String alias = globalBehaviour.getAnalysisBehaviours().stream().filter(SetAlias.class::isInstance).map(behaviour -> ((SetAlias) behaviour).getAlias()).filter(StringUtils::isNotEmpty).findFirst().orElse(null);
                forecastItemName = StringUtils.isEmpty(alias) ? globalBehaviour.getItem().getName() + predictSuffix : alias + predictSuffix;
                copyItem.setName(forecastItemName);
                copyItem.setTargetItem(globalBehaviour.getItem());
                List<AnalysisBehaviour> analysisBehaviours = globalBehaviour.getAnalysisBehaviours();
                // Copies are made so that changing their aliases below leaves the original
                // metric's behaviours untouched.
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
     * Draws the whole geom dashed and replaces its colour map with a single entry mapping the
     * given name to YELLOW, dropping any earlier entries. A null name is stored as a key as it is.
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
     * cloneBean copies bean properties reflectively; its checked exceptions are rethrown
     * unchecked.
     */
    private static AnalysisBehaviour copyAnalysisBehaviour(AnalysisBehaviour analysisBehaviour) {
        try {
            return (AnalysisBehaviour) BeanUtils.cloneBean(analysisBehaviour);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends the history to the copilot connector. For each history field, it replaces the field's
     * data with the matching column of the returned points. With fields date and metric and points
     * (t1, 5), (t2, 7), the date field gets t1, t2 and the metric field gets 5, 7. Fields without
     * a match keep their history. Date fields with more than two points then get start and end
     * dates from their first and last values. The same list is returned.
     */
    private List<FieldDataDTO> predict(List<FieldDataDTO> historyPretrainingData) {
        PredictionData predictionData = copilotConnector.predict(historyPretrainingData);
        for (FieldDataDTO historyPretrainingDatum : historyPretrainingData) {
            List<PredictionData.Field> fields = predictionData.getFields();
            // Checked inside the loop, so an empty history list never raises AIServerError, even
            // if the response has no fields.
            if (fields == null) {
                throw new AIServerError();
            }
            List<List<Object>> points = predictionData.getPoints();
            for (int i = 0; i < fields.size(); i++) {
                PredictionData.Field field = fields.get(i);
                if (field.getFieldName().equals(historyPretrainingDatum.getFieldName())) {
                    List<Object> data = new ArrayList<>();
                    for (List<Object> point : points) {
                        data.add(point.get(i));
                    }
                    historyPretrainingDatum.setData(data);
                }
            }
        }
        for (FieldDataDTO historyPretrainingDatum : historyPretrainingData) {
            if (historyPretrainingDatum.getFieldType().equals("Date")) {
                if (historyPretrainingDatum.getData().size() > 2) {
                    historyPretrainingDatum.setStartDate(historyPretrainingDatum.getData().get(0).toString());
                    historyPretrainingDatum.setEndDate(historyPretrainingDatum.getData().get(historyPretrainingDatum.getData().size() - 1).toString());
                }
            }
        }
        return historyPretrainingData;
    }

    @Trace
    @NotNull
    private List<FieldDataDTO> getHistoryData(ChartResolutionParams params) {
        // Needs at least one date range; its dimension supplies the date field name sent for
        // prediction.
        List<DateRange> dateRangeList = params.getIntention().getDate_range_list();
        DateRange dateRange = dateRangeList.get(0);
        // The AI connector turns a copy of the intention with a new date range into a history
        // intention. That intention must have at least one time unit and one calculation for the
        // lines below.
        Intention historyIntention = aiConnector.getHistoryQueryIntent(IntentionUtils.copyIntentWithNewDateRange(params.getIntention()), params.getSubjectSessionInfo().getSubjectId(), params.getModelId(), params.getAiFunction());
        ChartResolutionParams newParams = ChartResolutionParams.builder().status(IntentionStatus.INTENT_PASS).intention(historyIntention).conversationSession(params.getConversationSession()).subjectSessionInfo(params.getSubjectSessionInfo()).modelId(params.getModelId()).chartType(ChartType.SERIES_LINE).userAuthority(params.getUserAuthority()).query(params.getQuery()).aiFunction(params.getAiFunction()).locale(resolveLocale(params)).build();
        // Resolves the history through the full chart path, so the nested call runs the same
        // prediction and outlier logic on the history intention.
        AIResolvedChartDTO aiResolvedChartDTO = getAiResolvedChartDTO(newParams);
        BIResult data = aiResolvedChartDTO.getOriginData();
        List<FieldDataDTO> historyDataList = new ArrayList<>();
        if (data instanceof VanChart) {
            VanChart vanChartPreviewResult = (VanChart) data;
            Geom[] geoms = vanChartPreviewResult.getGeoms();
            if (geoms.length > 0) {
                Geom geom = geoms[0];
                // History is produced only when the first geom is a line. Any other result returns
                // an empty list, which is still sent to predict.
                if (geom instanceof Line) {
                    List<Object> dateDataList = getDateListIfPredictable(vanChartPreviewResult, (TableWidgetBean) aiResolvedChartDTO.getWidgetBean());
                    FieldDataDTO fieldDataDTO = new FieldDataDTO();
                    fieldDataDTO.setFieldName(dateRange.getDimension().getTable_field());
                    fieldDataDTO.setFieldType("Date");
                    fieldDataDTO.setTimeUnit(historyIntention.getTime_unit_list().get(0).getTime_unit().toString());
                    List<Object> dateList = dateDataList.stream().map(DateTimeUtil::transferDateToTimestamp).collect(Collectors.toList());
                    // Keeps at most the last 100 points: 250 points leave positions 150 to 249,
                    // and 40 points are all kept. subList is a view backed by the source list.
                    fieldDataDTO.setData(dateList.subList(Math.max(0, dateList.size() - 100), dateList.size()));
                    List<Object> metricDataList = getMetricListIfPredictable(vanChartPreviewResult, (TableWidgetBean) aiResolvedChartDTO.getWidgetBean());
                    FieldDataDTO metricFieldDataDTO = new FieldDataDTO();
                    metricFieldDataDTO.setFieldName(historyIntention.getCalculation_list().get(0).getMetric().getDisplay_mention());
                    metricFieldDataDTO.setFieldType("Metric");
                    // This view is over the live metric column of the history chart, not a copy.
                    metricFieldDataDTO.setData(metricDataList.subList(Math.max(0, metricDataList.size() - 100), metricDataList.size()));
                    historyDataList.add(fieldDataDTO);
                    historyDataList.add(metricFieldDataDTO);
                }
            }
        }
        return historyDataList;
    }


    /**
     * Reads the preload config and schema from the subject session info and delegates to the
     * private mapping.
     */
    @Override
    public List<GlobalBehaviour> transferIntent(
            IntentionStatus status,
            Intention intention,
            String modelId,
            ConversationSubjectSessionInfo subjectSessionInfo, Locale locale
    ) {
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = subjectSessionInfo.getPreLoadFieldConfig();
        return transferIntent(status, intention, modelId, subjectSessionInfo.getSchemaBean(), preLoadFieldConfigDTOS, locale);
    }

    /**
     * A null intention maps to no behaviours. Otherwise builds a field id to metric data format
     * map from the preload configs, skipping null entries and entries without a format; later
     * duplicates overwrite earlier ones. The parser context carries this map with the schema,
     * model id, status and locale, and the mapper is chosen by status.
     */
    private List<GlobalBehaviour> transferIntent(
            IntentionStatus status,
            Intention intention,
            String modelId,
            SubjectSchemaBean subjectSchemaBean,
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOList,
            Locale locale) {
        if (intention == null) {
            return new ArrayList<>();
        }
        Map<String, MetricDataFormatBean> metricDataFormatBeanMap = new HashMap<>();
        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : preLoadFieldConfigDTOList) {
            if (preLoadFieldConfigDTO != null && preLoadFieldConfigDTO.getMetricDataFormat() != null) {
                metricDataFormatBeanMap.put(preLoadFieldConfigDTO.getFieldId(), preLoadFieldConfigDTO.getMetricDataFormat().toBean());
            }
        }

        FineParserContext parserContext = new FineParserContext(
                intention,
                subjectSchemaBean,
                modelId,
                status,
                metricDataFormatBeanMap,
                locale);
        return IntentionMapperManager.getMapper(status).parseIntentModel(intention, parserContext);
    }


    /**
     * An explicit locale on params wins, then the user's language. Null params fall back to
     * Locale.CHINA.
     */
    private Locale resolveLocale(ChartResolutionParams params) {
        if (params != null && params.getLocale() != null) {
            return params.getLocale();
        }
        return params != null ? resolveLocale(params.getUserAuthority()) : Locale.CHINA;
    }

    /**
     * A missing user or empty user id falls back to Locale.CHINA; otherwise the user's language is
     * used.
     */
    private Locale resolveLocale(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            return Locale.CHINA;
        }
        return ConversationI18nUtils.getLanguage(userAuthority.getUserId());
    }
}
