/*
 * Turns a parsed intention into chart behaviours, builds a widget from them, runs it for a preview
 * result, and can add attribution rows and forecast points to that result. Preview queries run
 * inside a callback passed to executeEventWithEditSession, which opens the subject's edit session
 * for the user. Results leave the callback through AtomicReference holders, so callers read them
 * only after that call returns. Forecasting fetches a history series through a second intention
 * from the AI connector and sends it to the connector's predict. The returned date and metric
 * columns are appended into the chart's column lists, then the chart is restyled with dashed lines
 * and fitted axes.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.request.configuration.pack.ResourceNameUpdateRequestBean;
import com.solberix.burger.api.response.configuration.report.WidgetIndexBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.service.conf.FineWidgetIndexService;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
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
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.MetricDataFormatBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.PredictDataDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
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
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.adapter.WidgetExecutorServiceAdapter;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.session.FineConversationSubjectSession;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collaborators are looked up from ConversationContext when an instance is created, so the context
 * must already hold these beans by then.
 */
@AutoBind
public class FineConversationCalculationService implements ConversationCalculationService {
    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);
    private final WidgetGenerator widgetGenerator = ConversationContext.getBean(WidgetGenerator.class);
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final AttributionCalculationService attributionCalculationService = ConversationContext.getBean(AttributionCalculationService.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    /**
     * Parses the from and to dates of a date range as a four-digit year, two-digit month and
     * two-digit day separated by slashes; LocalDate.parse throws DateTimeParseException for any
     * other form.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final WidgetExecutorServiceAdapter executorServiceAdapter = ConversationContext.getBean(WidgetExecutorServiceAdapter.class);

    /**
     * Runs one chat round into a chart. Behaviours come from the intention, then the widget and
     * its preview are built inside the edit session. Attribution rows are computed only for
     * attribution-analysis status on a subject that isConversationSubjectUtil.isDCSubjectId
     * rejects. The forecast branch runs only for INTENT_PASS on a session with prediction enabled.
     * getHistoryData calls back into this method with cacheable false, so one call can trigger a
     * second preview query.
     */
    @Override
    public AIResolvedChartDTO getAiResolvedChartDTO(IntentionStatus status, @Nullable Intention intention, ConversationSubjectSession conversationSubjectSession, String modelId, @Nullable QuerySentence transferredQuestion, @Nullable QuerySentence chartDescription, @Nullable QuerySentence chartConclusionContent, @Nullable String resultAnalysis, ChartType chartType, UserAuthority userAuthority, @NotNull String query, boolean cacheable) {
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = conversationSubjectSession.getPreLoadFieldConfigDTOS();
        // A null intention yields an empty behaviour list rather than an exception.
        List<GlobalBehaviour> behaviours = transferIntent(status, intention, modelId,
                conversationSubjectSession.getSchemaBean(), preLoadFieldConfigDTOS);
        // Binds the user and this session's edit key and edit session id, so the callback works on
        // this conversation's edit copy of the subject.
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority, conversationSubjectSession.getSubjectId(), conversationSubjectSession.getEditSession().getEditKeyId(), conversationSubjectSession.getEditSession().getEditSessionId());
        // Lambdas can only capture effectively final locals, so these holders carry the widget and
        // preview out of the callback.
        AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
        AtomicReference<WidgetBean> widgetBean = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
                    widgetBean.set(widgetGenerator.generateWidget(behaviours, chartType, conversationSubjectSession, intention, userAuthority, conversationSubjectSession.getFineReportPool()));
                    WidgetBean widget = widgetBean.get();
                    // Debug mode only: the generated widget is also saved into the subject so it
                    // can be opened in the editor.
                    if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
                        addWidgetInSubject(conversationSubjectSession, userAuthority, query, widget);
                    }

                    try {
                        preViewResultAtomicReference.set(executorServiceAdapter.getPreviewResult(widget, userAuthority, new Parameters()));
                        FineLoggerFactory.getLogger().info("get preViewResult success");
                    } catch (FineEngineException e) {
                        // The callback body cannot throw the checked FineEngineException, so it is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
                , sessionOpenInfo);

        // Relies on executeEventWithEditSession having run the callback before it returns;
        // otherwise the holder is still empty.
        BIResult biPreviewResult = preViewResultAtomicReference.get();

        // For every other status or subject, the DTO carries null attribution data.
        List<AttributionTableRowDataDTO> attributionData =
                (status == IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS
                        && !ConversationSubjectUtil.isDCSubjectId(conversationSubjectSession.getSubjectId())) ? attributionCalculationService
                        .calculateAttribution(widgetBean.get(), intention, conversationSubjectSession, modelId, biPreviewResult,
                                userAuthority) : null;

        // The cast means a session of any other implementation fails with ClassCastException when
        // cacheable is true; history lookups pass false so they leave the cached preview alone.
        if(cacheable) {
            ((FineConversationSubjectSession)conversationSubjectSession).setPreviewResult(biPreviewResult);
        }



        // Both flags stay false unless every check below passes, and are returned to the caller in
        // the DTO.
        boolean predictable=false;
        boolean predicted=false;
        if(status==IntentionStatus.INTENT_PASS&& conversationSubjectSession.enablePredict()){
            // Assumes the generator produced a TableWidgetBean for this chart; another widget type
            // fails here with ClassCastException.
            TableWidgetBean tableWidgetBean= (TableWidgetBean) widgetBean.get();
           if(isPredictable(intention,status,chartType,biPreviewResult,tableWidgetBean)){
                // Date points are expected as epoch milliseconds in string form; Long.parseLong
                // throws NumberFormatException on anything else, and null points are filtered out
                // first.
                List<Object> dateList=getDateListIfPredictable((VanChart)biPreviewResult,tableWidgetBean);
                List<LocalDateTime> localDateTimes = dateList.stream()
                        .filter(Objects::nonNull)
                        .map(datePoint -> LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(String.valueOf(datePoint))), ZoneId.systemDefault()))
                        .collect(Collectors.toList());
                LocalDateTime now=LocalDateTime.now();
                // Predictable means no shown date lies after the current moment; an empty date
                // list counts as predictable because noneMatch on an empty stream is true.
                predictable=localDateTimes.stream().noneMatch(localDateTime -> localDateTime.isAfter(now));
                // Forecast points are added only when the date column has no values and the check
                // above held.
                if (dateList.isEmpty()&&predictable) {
                    predicted=predictData( intention,  conversationSubjectSession, modelId,userAuthority, query, biPreviewResult,tableWidgetBean);
                    if(predicted) {
                        // Axes are set to fit so the appended points stay within the visible
                        // range.
                        setFitWhenPredicted(((VanChart)biPreviewResult));
                    }
                }
            }
        }

        return new AIResolvedChartDTO(transferredQuestion, modelId, intention, chartType, status, chartDescription, resultAnalysis,
                chartConclusionContent, biPreviewResult, attributionData, widgetBean.get(), predictable, predicted);
    }

    /**
     * Appends forecast rows to the first geom's columns. It returns true whenever the first date
     * range ends after today and the date column is empty, even if the connector returns nothing.
     * The intention must hold at least one date range, because get(0) throws on an empty list.
     */
    private boolean predictData(@NotNull Intention intention, ConversationSubjectSession conversationSubjectSession, String modelId, UserAuthority userAuthority, @NotNull String query, BIResult biPreviewResult, TableWidgetBean tableWidgetBean) {
       if(!(biPreviewResult instanceof VanChart)){
            throw new RuntimeException("unexpected preview result type");
       }
        SubjectSchemaBean schemaBean = conversationSubjectSession.getSchemaBean();

        VanChart vanChartPreviewResult=(VanChart)biPreviewResult;
        List<Object> dateList=getDateListIfPredictable(vanChartPreviewResult,tableWidgetBean);
        List<Object> metricListIfPredictable = getMetricListIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // Only the first geom is read; a chart without geoms fails with
        // ArrayIndexOutOfBoundsException.
        Geom geom=vanChartPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        List<Field> fields = dataModel.getFields();
        List<DimensionFilter> dimensionFilterList = intention.getDimension_filter_list();
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();

        // Maps column indexes to filter values, so each forecast row repeats the values the query
        // was filtered on in those dimension columns.
        Map<Integer, Object> dimensionIndexToFilterValue = getDimensionFilterIndexToValue(fields, dimensions, schemaBean, dimensionFilterList);

        List<List<Object>> colData = dataModel.getColData();
        String metricFieldName=getMetricFieldNameIfPredictable(vanChartPreviewResult, tableWidgetBean);
        // The value is -1 when no field carries that fixed name; the column then stays null and
        // gets no padding.
        int spiderTargetIndex = getSpiderTargetIndex(geom);
        List<Object>spiderTargetItem=null;
        if(spiderTargetIndex !=-1){
            spiderTargetItem = colData.get(spiderTargetIndex);
        }
        List<DateRange> dateRangeList = intention.getDate_range_list();
        // Only the first date range counts; further ranges are ignored.
        DateRange dateRange = dateRangeList.get(0);
        String toDate = dateRange.getTo_date();
        LocalDate toLocalDateTime ;
        // A missing end date falls back to today, and today is never after today, so the check
        // below returns false in that case.
        if(StringUtils.isNotEmpty(toDate)){
            toLocalDateTime = LocalDate.parse(toDate, DATE_TIME_FORMATTER);
        }else{
            toLocalDateTime=LocalDate.now();
        }


            // The end date must be strictly later than today for a forecast to be requested.
            if(dateList.isEmpty()&&(toLocalDateTime.isAfter(LocalDate.now()))) {
                List<FieldDataDTO> historyData = getHistoryData(userAuthority, intention, conversationSubjectSession, modelId, query);
                List<FieldDataDTO> predictedData = predict(historyData);
                // An empty forecast leaves the chart untouched, but the method still reports true
                // below.
                if(!predictedData.isEmpty()){
                    addPredictedDataInPreviewResult(intention, predictedData, dateList, spiderTargetItem, metricListIfPredictable, dimensionIndexToFilterValue, colData);
                    // Every metric column is gathered so that one left empty can be filled from a
                    // column that has values.
                    List<List<Object>> allMetricListIfPredictable = getAllMetricListIfPredictable((VanChart) biPreviewResult, tableWidgetBean);
                    fillEmptyList(allMetricListIfPredictable);
                    // Styling uses the first metric field's name as the color key.
                    setColorAndDashed(geom, metricFieldName);
                }
                return true;
            }

        return false;
    }

    /**
     * Walks the chart fields in order and skips date dimensions and non-dimension fields. For each
     * other dimension it resolves the table name and field name through the schema. It records the
     * first value of the first filter whose default table and table field both match. Example:
     * field 2 is a dimension of table T, column region, and a filter on T.region has values [A,
     * B], giving the map {2: A}. Filters with no values add nothing, and a field whose table is
     * missing from the schema throws "table not found".
     */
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
                        TableSchemaBean tableSchemaBean = schemaBean.findTableByTableId(tableId)
                                .orElseThrow(() -> new RuntimeException("table not found"));
                        String tableName = tableSchemaBean.getTableName();
                        String fieldName = tableFieldDataBean.getFieldData().getField().getName();

                        // The loop index is copied into an effectively final local so the lambda
                        // below can capture it.
                        int finalI = i;
                        dimensionFilterList.stream().filter(
                                        dimensionFilter -> (StringUtils.equals(dimensionFilter.getDimension().getDefault_table(), tableName) &&
                                                StringUtils.equals(dimensionFilter.getDimension().getTable_field(), fieldName)))
                                .findFirst()
                                .ifPresent(
                                        dimensionFilter -> {
                                            if (!dimensionFilter.getValues().isEmpty()) {
                                                dimensionIndexToFilterValue.put(finalI, dimensionFilter.getValues().get(0));
                                            }
                                        }
                                );
                    }
                }
            }
        }
        return dimensionIndexToFilterValue;
    }

    /**
     * Copies the first non-empty column's items into the first empty column. Example: [[], [1, 2]]
     * becomes [[1, 2], [1, 2]]. When no column is empty, the items go into a fresh list and the
     * input is unchanged. Only one empty column is filled per call.
     */
    private static void fillEmptyList(List<List<Object>> allMetricListIfPredictable) {
        List<Object> notEmptyList=allMetricListIfPredictable.stream().filter(list->!list.isEmpty()).findFirst().orElse(new ArrayList<>());

        List<Object> emptyList = allMetricListIfPredictable.stream().filter(List::isEmpty).findFirst().orElse(new ArrayList<>());
        emptyList.addAll(notEmptyList);
    }

    /**
     * Returns the index of the first field whose name equals the fixed name below, or -1 when none
     * matches.
     */
    private static int getSpiderTargetIndex(Geom geom) {
        int spiderTargetIndex = -1;

        for(int i=0;i<geom.getDataModel().getFields().size();i++) {
            if (StringUtils.equals(geom.getDataModel().getFields().get(i).getName(), "指标名称")) {
                spiderTargetIndex = i;
                break;
            }
        }
        return spiderTargetIndex;
    }

    /**
     * Adds one row per forecast point whose date falls within the first date range, both ends
     * included. Each such row adds a value to every filtered dimension column, a date, a null in
     * the named target column if present, and a metric value, so those columns grow together.
     * Index 0 of predictedData must hold dates and index 1 metrics, the order getHistoryData
     * builds. With ranges from D1 to D10 and points on D0, D5 and D11, only D5 is added. Nothing
     * is added unless both range ends are set.
     */
    private static void addPredictedDataInPreviewResult(@NotNull Intention intention, List<FieldDataDTO> predictedData, List<Object> dateList, @Nullable List<Object> spiderTargetItem, List<Object> metricListIfPredictable, Map<Integer, Object> dimensionIndexToFilterValue, List<List<Object>> colData) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        DateRange dateRange=dateRangeList.get(0);
        String fromDate= dateRange .getFrom_date();
        String toDate = dateRange.getTo_date();
        FieldDataDTO predictedDateDTO = predictedData.get(0);
        FieldDataDTO predictedMetricDTO = predictedData.get(1);
        if(StringUtils.isNotEmpty(fromDate)&&StringUtils.isNotEmpty(toDate)){
            LocalDate  fromLocalDateTime=LocalDate.parse(fromDate,DATE_TIME_FORMATTER);
            LocalDate toLocalDateTime=LocalDate.parse(toDate,DATE_TIME_FORMATTER);
            List<Object> dateDataList = predictedDateDTO.getData();

            for(int i=0;i<dateDataList.size();i++){
                //date是毫秒数
                String predictedFromDateStr = dateDataList.get(i).toString();

                // Epoch milliseconds are turned into a calendar day in the system default zone, so
                // a point near midnight can land on a different day on servers in different zones.
                LocalDate predictedFromDate=LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(predictedFromDateStr)), ZoneId.systemDefault()).toLocalDate();
                // Keeps the point if it lies strictly inside the range or equals either end, which
                // makes both ends inclusive.
                if((predictedFromDate.isAfter(fromLocalDateTime)&&predictedFromDate.isBefore(toLocalDateTime))||predictedFromDate.isEqual(fromLocalDateTime)||predictedFromDate.isEqual(toLocalDateTime)){
                    for(Map.Entry<Integer, Object> filterIndexToValue : dimensionIndexToFilterValue.entrySet()) {
                        Integer filterIndex = filterIndexToValue.getKey();
                        List<Object> values = colData.get(filterIndex);
                        values.add(filterIndexToValue.getValue());
                    }
                    dateList.add(predictedFromDateStr);
                    if(spiderTargetItem!=null){
                        spiderTargetItem.add(null);
                    }
                    // The metric is taken at the same index as the date, so the metric list must
                    // be at least as long as the date list.
                    metricListIfPredictable.add(predictedMetricDTO.getData().get(i));
                }
            }
        }
    }

    /**
     * Returns false for a null intention, one classified as a serial line, or one whose first
     * calculation IntentionUtils.isAUM accepts. Otherwise it requires INTENT_PASS, a SERIES_LINE
     * chart, exactly one calculation, date range and time unit, no dimensions and no calculation
     * filters.
     */
    private static boolean isPredictable(Intention originIntention, IntentionStatus status, ChartType chartType, BIResult biPreviewResult,TableWidgetBean widgetBean){
        if(originIntention !=null){
            if (IntentionClassifierHelper.isSerialLine(originIntention)) {
                return false;
            }
            List<Calculation> calculationList = originIntention.getCalculation_list();
            if(!calculationList.isEmpty()){
                Calculation calculationList0 = calculationList.get(0);
                if(IntentionUtils.isAUM(calculationList0, originIntention)){
                    return false;
                }
            }
        }


        if(originIntention==null) return false;
        List<DimensionModel> dimensionList = originIntention.getDimension_list();
        List<TimeUnit> timeUnitList = originIntention.getTime_unit_list();
        List<DateRange> dateRangeList = originIntention.getDate_range_list();
        List<Calculation> calculationList = originIntention.getCalculation_list();
        List<CalculationFilter> calculationFilterList = originIntention.getCalculation_filter_list();

        return status==IntentionStatus.INTENT_PASS&&chartType==ChartType.SERIES_LINE&&calculationList.size()==1&&dimensionList.isEmpty()&&dateRangeList.size()==1&&timeUnitList.size()==1&&calculationFilterList.isEmpty();
    }

    /**
     * Returns the column of the first field whose widget dimension is a date dimension. Callers
     * append forecast points to the list it returns. It stops and returns a new empty list at the
     * first field with no widget dimension bean, even if a date dimension comes later. It also
     * returns an empty list when no date dimension exists.
     */
    private static List<Object> getDateListIfPredictable(VanDataModelProvider dataModel, TableWidgetBean widgetBean){
        for(int i=0;i<dataModel.getFields().size();i++){
            Field field=dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
           if(widgetDimensionBean==null){
               return new ArrayList<>();
           }
            if(DimensionAndTargetHelper.isDateDimension(widgetDimensionBean)){
                return dataModel.getColData().get(i);
            }
        }
        return new ArrayList<>();
    }

/**
 * Uses the first geom's data model; a chart without geoms throws ArrayIndexOutOfBoundsException.
 */
private static List<Object> getDateListIfPredictable(VanChart vanChartPreviewResult, TableWidgetBean widgetBean){
        return getDateListIfPredictable(vanChartPreviewResult.getGeoms()[0].getDataModel(),widgetBean);
}

    /**
     * Same scan as the date lookup, but it returns the first number or counter dimension column,
     * meaning the first metric in field order.
     */
    private static List<Object> getMetricListIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean){
        Geom geom=biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        for(int i=0;i<dataModel.getFields().size();i++){
            Field field=dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if(widgetDimensionBean==null){
                return new ArrayList<>();
            }
            if(DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean)||DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)){
                return dataModel.getColData().get(i);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Collects every number or counter column in field order. It returns a new empty list,
     * dropping anything already collected, as soon as a field has no widget dimension bean.
     */
    private static List<List<Object>> getAllMetricListIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean) {
        Geom geom = biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        List<List<Object>>allMetricList=new ArrayList<>();
        for(int i=0;i<dataModel.getFields().size();i++){
            Field field=dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if(widgetDimensionBean==null){
                return new ArrayList<>();
            }
            if(DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean)||DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)){
                allMetricList.add(dataModel.getColData().get(i));
            }
        }
        return allMetricList;
    }

    /**
     * Returns the name of the metric field the previous method would pick. It returns null when no
     * metric is found or a field without a widget dimension bean comes first.
     */
    @Nullable
    private static String getMetricFieldNameIfPredictable(VanChart biPreviewResult, TableWidgetBean widgetBean){
        Geom geom=biPreviewResult.getGeoms()[0];
        VanDataModelProvider dataModel = geom.getDataModel();
        for(int i=0;i<dataModel.getFields().size();i++){
            Field field=dataModel.getFields().get(i);
            Map<String, WidgetDimensionBean> dimensions = widgetBean.getDimensions();
            WidgetDimensionBean widgetDimensionBean = dimensions.get(field.getId());
            if(widgetDimensionBean==null){
                return null;
            }
            if(DimensionAndTargetHelper.isNumberDimension(widgetDimensionBean)||DimensionAndTargetHelper.isCounterDimension(widgetDimensionBean)){
                return field.getName();
            }
        }
        return null;
    }


    /**
     * Re-runs the preview of a past round, found by query id among the session's history rounds.
     * Only the first widget of that round is queried. It throws AISessionNotExistException for an
     * unknown chat session and a RuntimeException when the query id is absent or the round has no
     * widgets.
     */
    @Override
    public BIResult getDataFromQueryId(String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSubjectSession conversationSubjectSession =subjectSessionManager.getSession(chatSessionId).
                orElseThrow(()-> new AISessionNotExistException(chatSessionId));
        ConversationSubjectSession.HistoryRound historyDetail=conversationSubjectSession.getHistoryRoundList().stream().filter(historyRound -> StringUtils.equals(historyRound.getQueryId(),queryId)).findFirst().orElseThrow(()->new RuntimeException("queryId not found"));
        List<WidgetBean> widgetBeanList = historyDetail.getWidgetBeanList();
        if(widgetBeanList.isEmpty()){
            throw new RuntimeException("widgetBeanList is empty");
        }
        WidgetBean widgetBean=widgetBeanList.get(0);
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo=new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority, conversationSubjectSession.getSubjectId(), conversationSubjectSession.getEditSession().getEditKeyId(), conversationSubjectSession.getEditSession().getEditSessionId());
        AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
        conversationSessionSubjectService.executeEventWithEditSession(() ->
        {try {
            preViewResultAtomicReference.set(executorServiceAdapter.getPreviewResult(widgetBean, userAuthority, new Parameters()));
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        }

        ,sessionOpenInfo);

        return preViewResultAtomicReference.get();
    }

    /**
     * Runs the preview for a caller-supplied widget. In debug mode the widget is saved into the
     * subject only when no history round already holds a widget with the same wid, so a widget
     * reused across rounds is not saved twice.
     */
    @Override
    public BIResult getPreviewResult(ConversationSubjectSession conversationSubjectSession,UserAuthority userAuthority, @NotNull String query, WidgetBean widget) {
        AtomicReference<BIResult> preViewResultAtomicReference = new AtomicReference<>();
        // Computed before entering the edit session; null widget entries in history are skipped.
        boolean widgetExist = conversationSubjectSession.getHistoryRoundList().stream().flatMap(historyRound -> historyRound.getWidgetBeanList().stream()).
                filter(Objects::nonNull)
                .anyMatch(widgetBean -> StringUtils.equals(widgetBean.getWid(), widget.getWid()));
        FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo = new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority, conversationSubjectSession.getSubjectId(), conversationSubjectSession.getEditSession().getEditKeyId(), conversationSubjectSession.getEditSession().getEditSessionId());
        conversationSessionSubjectService.executeEventWithEditSession(() -> {
            if (StringUtils.equals(System.getProperty("ai.debug"), "true")&&!widgetExist) {
                addWidgetInSubject(conversationSubjectSession, userAuthority, query, widget);
            }

            try {
                preViewResultAtomicReference.set((executorServiceAdapter.getPreviewResult(widget, userAuthority, new Parameters())));
                FineLoggerFactory.getLogger().info("get preViewResult success");
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }, sessionOpenInfo);
        return preViewResultAtomicReference.get();
    }

    /**
     * Renames the widget to the query plus a timestamp to the second, which changes the caller's
     * widget object. It then adds the widget to the subject's edit copy, applies the name again by
     * the returned widget id, and records that id in the session's resource tracker. Any failure
     * is rethrown unchecked. Two saves of the same query within one second get the same name.
     */
    private static void addWidgetInSubject(ConversationSubjectSession conversationSubjectSession, UserAuthority userAuthority, @NotNull String query, WidgetBean widget) {
        String widgetName = query + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        widget.setName(widgetName);
        // The widget index service comes from the StableManager context rather than
        // ConversationContext.
        FineWidgetIndexService fineWidgetIndexService = (FineWidgetIndexService) StableManager.getContext().getServiceBean(FineWidgetIndexService.class);
        try {
            WidgetAddRequestBean widgetAddRequestBean = new WidgetAddRequestBean();
            widgetAddRequestBean.setSubjectId(conversationSubjectSession.getSubjectId());
            widgetAddRequestBean.setWidgetBean(widget);
            WidgetIndexBean widgetIndexBean = fineWidgetIndexService.addWidgetInSubjectEdit(widgetAddRequestBean, userAuthority);
            ResourceNameUpdateRequestBean resourceNameUpdateRequestBean = new ResourceNameUpdateRequestBean();
            resourceNameUpdateRequestBean.setNewName(widgetName);
            fineWidgetIndexService.renameWidgetInSubjectEdit(widgetIndexBean.getId(), resourceNameUpdateRequestBean, userAuthority);
            // Records the new widget id with the session's resource tracker.
            conversationSubjectSession.getResourceTracker().addWidget(widgetIndexBean.getId());
        } catch ( Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forecasts from the session's last round and rebuilds its chart with a forecast series. It
     * returns null when there is no last round or the round holds no intentions, and only the
     * first intention is used.
     */
    @Override
    public PredictDataDTO predict(String queryId, int predictCount, String chatSessionId, UserAuthority userAuthority) {
        ConversationSubjectSession conversationSubjectSession =subjectSessionManager.getSession(chatSessionId).
                orElseThrow(()-> new AISessionNotExistException(chatSessionId));
        Optional<ConversationSubjectSession.HistoryRound> lastRound = conversationSubjectSession.getLastRound();
        if(!lastRound.isPresent()){
            return null;
        }

        ConversationSubjectSession.HistoryRound historyRound=lastRound.get();
        List<Intention> intentionList = historyRound.getIntentionList();
        if(intentionList.isEmpty()){
            return null;
        }
        Intention intention=intentionList.get(0);
        AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO=new AtomicReference<>();
        PredictDataDTO predictDataDTO=new PredictDataDTO();
        // History data is gathered first; getHistoryData runs its own preview through
        // getAiResolvedChartDTO, which opens an edit session of its own.
        List<FieldDataDTO> historyData = getHistoryData(userAuthority, intention, conversationSubjectSession, historyRound.getModelId(), historyRound.getQuery().getQuery());
        conversationSessionSubjectService. executeEventWithEditSession(()->{
                    List<FieldDataDTO> newData = predict(historyData);


                    predictDataDTO.setPredictData(newData);
                    // Behaviours are rebuilt from the stored intention as if it had passed, using
                    // the session found by chat session id.
                    List<GlobalBehaviour> globalBehaviours=transferIntent(IntentionStatus.INTENT_PASS, intention, historyRound.getModelId(), chatSessionId, userAuthority);
                    // Appends a copied metric item to the behaviour list, so the widget built next
                    // carries a second series for the forecast.
                    String forecastItemName = getForecastItemNameAndCopyForecastItem(globalBehaviours);
                    calculatePreviewResult(userAuthority, globalBehaviours, conversationSubjectSession, intention, aiResolvedChartDTO, historyRound);
                    BIResult data = aiResolvedChartDTO.get().getData();
                    // Forecast points are merged only into a VanChart result and only when the
                    // connector returned data.
                    if(data instanceof VanChart && !newData.isEmpty()){
                        //加入预测值
                        VanChart vanChartPreviewResult = addPredictDataInResult(predictCount, (VanChart) data, forecastItemName, newData, (TableWidgetBean) aiResolvedChartDTO.get().getWidgetBean());

                        // The second geom is styled, so the chart must have at least two geoms
                        // here; otherwise ArrayIndexOutOfBoundsException is thrown.
                        setColorAndDashed(((VanChart) vanChartPreviewResult).getGeoms()[1], forecastItemName);

                        setFitWhenPredicted((vanChartPreviewResult));
                    }
                    // Both flags are set even when no forecast was merged above.
                    aiResolvedChartDTO.get().setPredictable(true);
                    aiResolvedChartDTO.get().setPredicted(true);
                }

                ,new FineConversationSessionSubjectService.SessionOpenInfo(userAuthority,  conversationSubjectSession.getSubjectId(),  conversationSubjectSession.getEditSession().getEditKeyId(), conversationSubjectSession.getEditSession().getEditSessionId()));
        // Holds the DTO that calculatePreviewResult stored inside the callback.
        predictDataDTO.setPreviewData(aiResolvedChartDTO.get());
        return predictDataDTO;
    }

    /**
     * Marks both facets to fit their contents, so appended forecast points are included in the
     * axis ranges.
     */
    private static void setFitWhenPredicted(VanChart vanChartPreviewResult) {
        vanChartPreviewResult.getFacetX().setFit(true);
        vanChartPreviewResult.getFacetY().setFit(true);
    }

    /**
     * Builds a SERIES_LINE widget from the given behaviours, runs its preview, and stores a DTO
     * marked INTENT_PASS with both prediction flags true into the holder. The DTO has empty
     * attribution rows and no question, description, analysis or conclusion text. In debug mode
     * the widget is saved under a random UUID name so repeated runs do not collide.
     */
    private void calculatePreviewResult(UserAuthority userAuthority, List<GlobalBehaviour> globalBehaviours, ConversationSubjectSession conversationSubjectSession, Intention intention, AtomicReference<AIResolvedChartDTO> aiResolvedChartDTO, ConversationSubjectSession.HistoryRound historyRound) {
        WidgetBean widgetBean = widgetGenerator.generateWidget(globalBehaviours, ChartType.SERIES_LINE, conversationSubjectSession, intention, userAuthority, conversationSubjectSession.getFineReportPool());
        if (StringUtils.equals(System.getProperty("ai.debug"), "true")) {
            addWidgetInSubject(conversationSubjectSession, userAuthority, "predict_assist" + UUID.randomUUID().toString(), widgetBean);
        }
        BIResult previewResult;
        try {
            previewResult = (executorServiceAdapter.getPreviewResult(widgetBean, userAuthority, new Parameters()));
            FineLoggerFactory.getLogger().info("get preViewResult success");
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        aiResolvedChartDTO.set(new AIResolvedChartDTO(null, historyRound.getModelId(), intention, ChartType.SERIES_LINE, IntentionStatus.INTENT_PASS, null, null, null,
                previewResult, Collections.emptyList(), widgetBean, true, true));
    }

    /**
     * Merges a forecast into the shared data model. Example: original column [5, 7, 9], forecast
     * column of size 3, predictCount 2 and predicted metrics [10, 11]. The original becomes [5, 7,
     * 9, null, null] and the forecast becomes [null, null, 9, 10, 11]. Two predicted dates join
     * the date column, and any shorter column is padded with its third value. The predicted lists
     * must hold at least predictCount entries.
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
        // The copied metric column must be present by name, or the merge fails here.
        if (predictItemIndex == -1) {
            throw new RuntimeException("predict field not found");
        }

        List<List<Object>> colData = vanDataModelProvider.getColData();
        // The original metric column is taken to be the one just before the forecast column; a
        // forecast column at index 0 would fail here.
        List<Object> originalData = colData.get(predictItemIndex - 1);
        // The size is captured before padding, so the lookup further down still finds the last
        // real value rather than a null pad.
        int originalSize = originalData.size();
        for (int i = 0; i < predictCount; i++) {
            originalData.add(null);
        }

        List<Object> dateTimeList = getDateListIfPredictable(data.getShared().getData(), widgetBean);
        FieldDataDTO datePredict = newData.get(0);
        for (int i = 0; i < predictCount; i++) {
            Object date = datePredict.getData().get(i);
            dateTimeList.add(date);
        }


        List<Object> predictDataList = colData.get(predictItemIndex);
        int predictSize = predictDataList.size();
        predictDataList.clear();
        //给预测的values填充上
        for (int i = 0; i < predictSize; i++) {
            // Only the last existing slot keeps a value, the last real original value, so the
            // forecast line starts from the final actual point.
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
        //用最后一个原始值补齐各列长度
        for (List<Object> colDatum : colData) {
            // Pads by repeating each column's value at index predictSize - 1 until every column
            // reaches the new row count.
            while (colDatum.size() < predictSize + predictCount) {
                colDatum.add(colDatum.get(predictSize - 1));
            }
        }
        return data;
    }

    /**
     * Appends to the given list a select item holding a copy of a metric named with a fixed
     * suffix. The copy carries cloned analysis behaviours and a CopyItem preprocessing step that
     * points at the original metric. If several items are metrics, the name and target come from
     * the last one, while cloned analysis behaviours from all of them are added. Returns null and
     * leaves the list unchanged when no item is a Metric.
     */
    @Nullable
    private static String getForecastItemNameAndCopyForecastItem(List<GlobalBehaviour> globalBehaviours) {
        //将聚合项copy为一个新的item，相关analysisBehaviour也要copy
        String forecastItemName=null;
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
            //setAlias
            for (AnalysisBehaviour copyAnalysisBehaviour : copyAnalysisBehaviours) {
                // Aliases on the clones are replaced, so the copied series shows under the
                // forecast name rather than the original metric's alias.
                if(copyAnalysisBehaviour instanceof SetAlias) {
                    ((SetAlias) copyAnalysisBehaviour).setAlias(forecastItemName);
                }
            }
            selectCopyItem.addAnalysisBehaviours(copyAnalysisBehaviours);

            // The caller's list is modified in place; calculatePreviewResult then builds the
            // widget from it.
            globalBehaviours.add(selectCopyItem);
        }
        return forecastItemName;
    }

    /**
     * Draws the geom with dashed borders. If its first aesthetic is a color aesthetic, the color
     * map is replaced by a single entry giving the forecast series a fixed color. An empty
     * aesthetics array throws ArrayIndexOutOfBoundsException.
     */
    private static void setColorAndDashed(Geom geom, String forecastItemName) {
        geom.setBorderStyle(BorderStyle.DASHED);
        Aes[] aesthetics = geom.getAesthetics();

        if (aesthetics[0] instanceof ColorAes) {
            Map<String, String> colorMap = new HashMap<>();
            colorMap.put(forecastItemName, "#f9b44f");
            ((ColorAes) aesthetics[0]).setColorMap(colorMap);
        }
    }

    /**
     * BeanUtils.cloneBean copies bean properties shallowly through getters and setters; its
     * checked exceptions are rethrown unchecked.
     */
    private static AnalysisBehaviour copyAnalysisBehaviour(AnalysisBehaviour analysisBehaviour) {
        try {
            return (AnalysisBehaviour) BeanUtils.cloneBean(analysisBehaviour);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the history series to the connector. For each history entry it takes the matching
     * prediction field by name and replaces the entry's data with that column from every point.
     * Example: fields [date, sales] and points [[t1, 10], [t2, 12]] give date [t1, t2] and sales
     * [10, 12]. Entries with no matching field keep their history data. The same list object is
     * changed and returned.
     */
    private List<FieldDataDTO> predict(List<FieldDataDTO> historyPretrainingData) {
        PredictionData predictionData = aiConnector.predict(historyPretrainingData);

        for (FieldDataDTO historyPretrainingDatum : historyPretrainingData) {
            List<PredictionData.Field> fields = predictionData.getFields();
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
            // Start and end are set only for date entries with more than two points, so a one- or
            // two-point forecast leaves them unset.
            if (historyPretrainingDatum.getFieldType().equals("Date") && historyPretrainingDatum.getData().size() > 2) {
                historyPretrainingDatum.setStartDate(historyPretrainingDatum.getData().get(0).toString());
                historyPretrainingDatum.setEndDate(historyPretrainingDatum.getData().get(historyPretrainingDatum.getData().size() - 1).toString());
            }
        }

        return historyPretrainingData;
    }

    /**
     * Asks the connector for a history intention, then runs it as a SERIES_LINE preview with
     * caching off. When the first geom is a Line, it returns a date entry followed by a metric
     * entry. Forecast code reads index 0 as dates and index 1 as metrics, so this order matters.
     * Any other result gives an empty list.
     */
    @NotNull
    private List<FieldDataDTO> getHistoryData(UserAuthority userAuthority, Intention intention, ConversationSubjectSession session, String modelId, String query) {
        List<DateRange> dateRangeList = intention.getDate_range_list();
        DateRange dateRange = dateRangeList.get(0);
        // The date range above is read from the original intention, while the time unit and metric
        // name below come from the history intention.
        Intention historyIntention = aiConnector.getHistoryQueryIntent(intention, session.getSubjectId(), modelId);
        AIResolvedChartDTO aiResolvedChartDTO = getAiResolvedChartDTO(IntentionStatus.INTENT_PASS, historyIntention, session, modelId, null, null, null, null, ChartType.SERIES_LINE, userAuthority,query,false);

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
                    // Assumes the first metric is a MetricModel; any other type throws
                    // ClassCastException.
                    metricFieldDataDTO.setFieldName(((MetricModel)(historyIntention.getMetric_list().get(0))).getTable_field());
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
     * Looks up the session by chat session id and converts the intention using that session's
     * schema and preload field configs; an unknown id throws AISessionNotExistException.
     */
    public List<GlobalBehaviour> transferIntent(IntentionStatus status, Intention intention, String modelId,
                                                            String chatSessionId, UserAuthority userAuthority) {

        ConversationSubjectSession conversationSubjectSession =subjectSessionManager.getSession(chatSessionId).
                orElseThrow(()-> new AISessionNotExistException(chatSessionId));
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS=conversationSubjectSession.getPreLoadFieldConfigDTOS();
        return transferIntent(status, intention, modelId,
                conversationSubjectSession.getSchemaBean(), preLoadFieldConfigDTOS);
    }

    /**
     * Returns an empty list for a null intention. Otherwise it builds a map from field id to
     * metric data format, skipping null configs and configs without a format; a repeated field id
     * keeps the last format. The mapper is chosen by status, so each status can convert intentions
     * differently.
     */
    private List<GlobalBehaviour> transferIntent(IntentionStatus status, Intention intention, String modelId,
                                            SubjectSchemaBean subjectSchemaBean,
                                            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOList) {
        if(intention==null){
            return new ArrayList<>();
        }
        Map<String, MetricDataFormatBean> metricDataFormatBeanMap=new HashMap<>();
        for (PreLoadFieldConfigDTO preLoadFieldConfigDTO : preLoadFieldConfigDTOList) {
            if(preLoadFieldConfigDTO!=null&&preLoadFieldConfigDTO.getMetricDataFormat()!=null) {
                metricDataFormatBeanMap.put(preLoadFieldConfigDTO.getFieldId(), preLoadFieldConfigDTO.getMetricDataFormat().toBean());
            }
        }
        FineParserContext parserContext = new FineParserContext(intention, subjectSchemaBean, modelId, status,metricDataFormatBeanMap);
        return IntentionMapperManager.getMapper(status).parseIntentModel(intention, parserContext);
    }
}
