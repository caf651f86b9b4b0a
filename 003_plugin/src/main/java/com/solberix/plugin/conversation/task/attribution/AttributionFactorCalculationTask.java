/*
 * Prepares metric attribution settings for the top-ranked and bottom-ranked factors of a resolved
 * attribution chart, then tells the client which fields are being analysed. realExecute reads
 * "resolvedChart", and optionally "aiChatResultDTO", which AttributionAnalysisQueryTask puts. It
 * derives the model ids and the main metric id and picks field combinations through a selector
 * chosen by whether the subject is a DC subject. setExtraInfoInMetricAttribution fills each
 * MetricAttributionBean from those inputs. The task stores "modelId", "transferModelId", and the
 * top and bottom beans, plus combined beans when the result offers a combination tab.
 * AttributionConclusionTask later reads "modelId".
 */
package com.solberix.plugin.conversation.task.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.attribution.AnalysisFieldCombinationsSelector;
import com.solberix.plugin.conversation.attribution.FieldCombination;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCBeanCombination;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.service.impl.FineAttributionCalculationService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class AttributionFactorCalculationTask extends AbstractTask {
    /**
     * Holds two selector implementations, and getBean(boolean) picks one by whether the subject is
     * a DC subject.
     */
    private final DCBeanCombination<AnalysisFieldCombinationsSelector> analysisFieldCombinationsSelectorBeans;

    public AttributionFactorCalculationTask() {
        analysisFieldCombinationsSelectorBeans = ConversationContext.getDCBeanCombination(AnalysisFieldCombinationsSelector.class);
    }


    @Override
    protected void realExecute(TaskContext context) throws Exception {
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        UserAuthority userAuthority = context.getUserAuthority();
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        // The resolved chart is mandatory; it supplies the widget, the origin intention, the model
        // id and the data used below.
        AIResolvedChartDTO aiResolvedChartDTO = (AIResolvedChartDTO) context.getContextValue("resolvedChart").orElseThrow(() -> new RuntimeException("resolvedChart is missing"));

        SubjectSchemaBean schemaBean = conversationSubjectSessionInfo.getSchemaBean();
        String subjectId = conversationSubjectSessionInfo.getSubjectId();
        // The subject info is looked up again by id, and this copy is the one used for model id
        // and main metric resolution.
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(subjectId);

        WidgetBean widgetBean = aiResolvedChartDTO.getWidgetBean();
        Intention intention = aiResolvedChartDTO.getOriginIntention();
        // Only intentions that map to an attribution type under INTENTION_ATTRIBUTION_ANALYSIS can
        // proceed; anything else fails the task here.
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        if (attributionType == null) {
            throw new RuntimeException("Not support attribution type in intention");
        }

        String transModelId = aiResolvedChartDTO.getModelId();
        String dcModelId = getTransferModelId(aiResolvedChartDTO, subjectSessionInfo);
        // The two keys can hold different ids: "modelId" is always the chart's model id, while
        // "transferModelId" is the schema's transfer id for DC subjects and the chart's id
        // otherwise.
        context.putContextValue("modelId", transModelId);
        context.putContextValue("transferModelId", dcModelId);

        BIResult data = aiResolvedChartDTO.getOriginData();
        String mainMetricId = getMainMetricId(intention, dcModelId, subjectSessionInfo);
        // Only FLUCTUATION counts as a fluctuation; with the data, this decides whether the tables
        // are sorted descending.
        boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
        boolean isDescTables = AttributionResultHelper.isDescTables(isFluctuation, data);
        // This DC check uses the schema's subject id, while getTransferModelId checks the subject
        // id of the looked-up session info.
        boolean isDCSubjectId = ConversationSubjectUtil.isDCSubjectId(schemaBean.getSubjectId());

        // Passing false asks the selector for plain field combinations; the combined variant below
        // passes true.
        List<FieldCombination> fieldCombinations = this.analysisFieldCombinationsSelectorBeans.getBean(isDCSubjectId).select(mainMetricId, dcModelId, userAuthority, schemaBean, false);
        // The limits swap with the sort direction. If isDescTables is true, the "top" bean gets
        // TOP_N_LIMIT_COUNT and the "bottom" bean gets BOTTOM_N_LIMIT_COUNT; if it is false, the
        // top bean gets BOTTOM_N_LIMIT_COUNT and the bottom bean gets TOP_N_LIMIT_COUNT.
        int top20Count = isDescTables ? FineAttributionCalculationService.TOP_N_LIMIT_COUNT : FineAttributionCalculationService.BOTTOM_N_LIMIT_COUNT;
        MetricAttributionBean top20MetricAttributionBean = new MetricAttributionBean();
        setExtraInfoInMetricAttribution(top20MetricAttributionBean, widgetBean, dcModelId, fieldCombinations, intention, top20Count, isDCSubjectId, schemaBean, isFluctuation, data, context.getLocale());
        context.putContextValue("top20MetricAttribution", top20MetricAttributionBean);

        int bottom20Count = isDescTables ? FineAttributionCalculationService.BOTTOM_N_LIMIT_COUNT : FineAttributionCalculationService.TOP_N_LIMIT_COUNT;
        MetricAttributionBean bottom20MetricAttributionBean = new MetricAttributionBean();
        setExtraInfoInMetricAttribution(bottom20MetricAttributionBean, widgetBean, dcModelId, fieldCombinations, intention, bottom20Count, isDCSubjectId, schemaBean, isFluctuation, data, context.getLocale());
        context.putContextValue("bottom20MetricAttribution", bottom20MetricAttributionBean);

        AIChatResultDTO aiChatResult = (AIChatResultDTO) context.getContextValue("aiChatResultDTO").orElse(null);
        // Combined beans are built only when an earlier task left a result with an attribution
        // result; otherwise the combined context keys stay unset.
        if (aiChatResult != null && aiChatResult.getAttributionResult() != null) {
            AttributionResult attributionResult = aiChatResult.getAttributionResult();
            List<AttributionTabType> attributionTabs = attributionResult.getAttributionTabs();
            if (attributionTabs.contains(AttributionTabType.COMBINATION_ATTRIBUTION)) {
                // The combined beans reuse the same top and bottom counts and differ only in the
                // field combinations the selector returns for true.
                List<FieldCombination> combinedFieldCombinations = this.analysisFieldCombinationsSelectorBeans.getBean(isDCSubjectId).select(mainMetricId, dcModelId, userAuthority, schemaBean, true);
                MetricAttributionBean combinedTop20MetricAttributionBean = new MetricAttributionBean();
                setExtraInfoInMetricAttribution(combinedTop20MetricAttributionBean, widgetBean, dcModelId, combinedFieldCombinations, intention, top20Count, isDCSubjectId, schemaBean, isFluctuation, data, context.getLocale());
                MetricAttributionBean combinedBottom20MetricAttributionBean = new MetricAttributionBean();
                setExtraInfoInMetricAttribution(combinedBottom20MetricAttributionBean, widgetBean, dcModelId, combinedFieldCombinations, intention, bottom20Count, isDCSubjectId, schemaBean, isFluctuation, data, context.getLocale());
                context.putContextValue("combinedTop20MetricAttributionBean", combinedTop20MetricAttributionBean);
                context.putContextValue("combinedBottom20MetricAttributionBean", combinedBottom20MetricAttributionBean);
            }
        }

        Locale userLocale = context.getLocale();
        // Every field of every combination is listed in order and joined with "、". For example,
        // fields named Region and Product give "Region、Product", which is appended to the
        // localised progress text.
        String fieldNames = fieldCombinations.stream().flatMap(fieldCombination -> fieldCombination.getFields().stream())
                .map(field -> field.getFieldData().getField().getTransferName()).collect(Collectors.joining("、"));
        String thinkingText = getLocalText(userLocale, "Fine-Plugin-ChatBI_Attribution_Factor_Calculation") + fieldNames;
        // Each progress event gets a fresh random UUID as its id and carries the text with status
        // PROCESSING.
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING, RetrievalResponseDTO.buildStringData(thinkingText))));

    }

    /**
     * Fills one MetricAttributionBean in place: a widget copy, the explain setting, the extra
     * sources and the click metrics.
     */
    private static void setExtraInfoInMetricAttribution(MetricAttributionBean top20MetricAttributionBean, WidgetBean widgetBean,
                                                        String modelId, List<FieldCombination> fieldCombinations,
                                                        Intention intention, int topN, boolean isDCSubjectId,
                                                        SubjectSchemaBean subjectSchemaBean, boolean fluctuation,
                                                        BIResult data, Locale locale) {
        // The cast requires the resolved chart's widget to be a TableWidgetBean, and any other
        // widget type fails with ClassCastException.
        top20MetricAttributionBean.setLinkedWidget((TableWidgetBean) widgetBean.clone());
        // The setting has to be set first, because buildExplainExtraSource below reads it back
        // through getSetting().
        top20MetricAttributionBean.setSetting(FineAttributionCalculationService.buildExplainSetting(modelId, fieldCombinations, intention, topN, isDCSubjectId));

        // Only the first field across all combinations is used to find a table, and that table's
        // engine type applies to every combination; an empty field list throws.
        TableFieldDataBean tableFieldDataBean = fieldCombinations.stream().flatMap(fc -> fc.getFields().stream()).findFirst().orElseThrow(() -> new RuntimeException("No analysis fields found in subject schema"));
        Optional<TableSchemaBean> tableSchemaBean = subjectSchemaBean.findTableByTableId(tableFieldDataBean.getTableId());
        if (!tableSchemaBean.isPresent()) {
            throw new RuntimeException("Table not found in subject schema, table id: " + tableFieldDataBean.getTableId());
        }
        // A table id missing from the schema has already failed above, so engine type lookup
        // always has a table here.
        top20MetricAttributionBean.setExtraSources(FineAttributionCalculationService.buildExplainExtraSource(top20MetricAttributionBean.getSetting(), fieldCombinations, isDCSubjectId, tableSchemaBean.get().getEngineType(), modelId));
        top20MetricAttributionBean.setClickMetrics(FineAttributionCalculationService.buildClickMetric(isDCSubjectId, modelId, data, fluctuation, locale));
    }

    /**
     * Resolves the model id used for attribution: the transfer id of the matching schema model for
     * DC subjects, and the chart's own model id otherwise.
     */
    private static String getTransferModelId(AIResolvedChartDTO aiResolvedChartDTO, ConversationSubjectSessionInfo subjectSessionInfo) {
        String chartModelId = aiResolvedChartDTO.getModelId();
        // The matching schema model must exist even for non-DC subjects, whose transfer id is then
        // discarded; no match throws "model not found in schema".
        String dcModelId = subjectSessionInfo.getSchemaBean().getModels().stream().filter(subjectModelSchemaBean -> subjectModelSchemaBean.getModelId().equals(chartModelId)).findFirst()
                .map(SubjectModelSchemaBean::getTransferModelId).orElseThrow(() -> new RuntimeException("model not found in schema"));
        // For example, a chart model "m1" whose schema entry has transfer id "t1" returns "t1" for
        // a DC subject and "m1" for any other subject.
        return ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId()) ? dcModelId : chartModelId;
    }

    @Override
    public String getType() {
        // The type string differs from the class name and identifies this task in the chain.
        return "FactorContributionCalculation";
    }

    /**
     * The main metric is taken from the first calculation of the intention only, and it is mapped
     * to a field id under the resolved model id.
     */
    private static String getMainMetricId(Intention intention, String dcModelId, ConversationSubjectSessionInfo subjectSessionInfo) {
        List<Calculation> calculationList = intention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        // The cast requires the first calculation's metric to be a MetricModel, or it throws
        // ClassCastException.
        MetricModel parentMetric = (MetricModel) calculation.getMetric();
        return AttributionResultHelper.getFieldIdByTransferModelId(dcModelId, subjectSessionInfo, parentMetric);
    }
}
