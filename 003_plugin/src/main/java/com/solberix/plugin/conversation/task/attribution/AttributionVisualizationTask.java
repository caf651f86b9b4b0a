/*
 * Builds the visual parts of an attribution answer from results that earlier tasks stored in the
 * task context, and streams each part to the client over the SSE emitter as soon as it is ready.
 * The sequence is a card event, then the dimension attribution table, then a combined table when
 * both combined beans are present, then a decomposition tree when the attribution tabs ask for
 * one. Attribution rows for the top-20 and bottom-20 metric beans are computed inside the focused
 * subject's edit session. Each table or tree is also written back into the context and saved as a
 * history snapshot keyed by chat session id and query id.
 */
package com.solberix.plugin.conversation.task.attribution;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;
import com.solberix.plugin.conversation.bean.attribution.MetricAttributionBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionTabType;
import com.solberix.plugin.conversation.dto.attribution.AttributionTableRowDataDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.AttributionCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionSubjectService;
import com.solberix.plugin.conversation.service.MetricDecompositionCalculationService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.service.impl.FineAttributionCalculationService;
import com.solberix.plugin.conversation.service.impl.FineDCMetricDecompositionCalculationService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class AttributionVisualizationTask extends AbstractTask {

    /**
     * These services are looked up once, when the task object is built. The two casts require the
     * registered beans to be exactly the Fine implementations, otherwise construction fails with a
     * ClassCastException.
     */
    private final ConversationSessionSubjectService conversationSessionSubjectService = ConversationContext.getBean(ConversationSessionSubjectService.class);
    private final FineAttributionCalculationService fineAttributionCalculationService = (FineAttributionCalculationService) ConversationContext.getBean(AttributionCalculationService.class);
    private final FineDCMetricDecompositionCalculationService metricDecompositionCalculationService = (FineDCMetricDecompositionCalculationService) ConversationContext.getBean(MetricDecompositionCalculationService.class);
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);


    @Override
    protected void realExecute(TaskContext taskContext) throws Exception {

        ConversationChatSession conversationSession = (ConversationChatSession) taskContext.getSession();
        UserAuthority userAuthority = taskContext.getUserAuthority();

        // Throws AISessionNotFocusSubjectException when no subject is focused. The focused subject
        // supplies the subject id and edit session used by every later calculation.
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        Locale locale = taskContext.getLocale();
        // Sends a localized progress message before any work starts.
        this.thinking(taskContext, getLocalText(locale, "Fine-Plugin-ChatBI_Attribution_Visualization_Generate"));



        // An earlier task must have stored this chat result. Its attribution result decides the
        // attribution type and, further down, whether the decomposition tree is built.
        AIChatResultDTO aiChatResultDTO = (AIChatResultDTO) taskContext.getContextValue("aiChatResultDTO").orElseThrow(()->new RuntimeException("attributionResult is missing"));

        String queryId = taskContext.getQueryId();

        // The card event goes out before the remaining context values are checked. If one of them
        // is missing, the client has already received the card when the exception is thrown.
        taskContext.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(
                buildTaskDataResponse(queryId,
                        TaskStatus.PROCESSING,
                        RetrievalResponseDTO.buildDataResponse(aiChatResultDTO, RetrievalResponseDTO.Type.ATTRIBUTION_CARD))
        ));

        AIResolvedChartDTO aiResolvedChartDTO = (AIResolvedChartDTO) taskContext.getContextValue("resolvedChart").orElseThrow(()-> new RuntimeException("resolvedChart is missing"));

        // Both top-20 and bottom-20 beans are required, even though the client sees them only
        // through the merged table.
        MetricAttributionBean bottom20MetricAttributionBean = (MetricAttributionBean) taskContext.getContextValue("bottom20MetricAttribution").orElseThrow(()-> new RuntimeException("bottom20MetricAttribution is missing"));
        MetricAttributionBean top20MetricAttributionBean = (MetricAttributionBean) taskContext.getContextValue("top20MetricAttribution").orElseThrow(()-> new RuntimeException("top20MetricAttribution is missing"));
        //模型id
        String modelId = (String) taskContext.getContextValue("modelId")
                .orElseThrow(()-> new RuntimeException("modelId is missing"));
        // transferModelId is used only by the decomposition step. Because it is required here, the
        // task fails without it even when decomposition is skipped later.
        String transferModelId = (String) taskContext.getContextValue("transferModelId")
                .orElseThrow(()-> new RuntimeException("transferModelId is missing"));

        // These are holders because the lambda passed to executeEventWithEditSession can only
        // capture effectively final locals. The lists are set inside that callback.
        AtomicReference<List<AttributionTableRowDataDTO>> top20AttributionResult = new AtomicReference<>();
        AtomicReference<List<AttributionTableRowDataDTO>> bottom20AttributionResult = new AtomicReference<>();

        // The open info is built from the user, subject id and edit session key/session ids. It is
        // reused for both edit-session calls so they run against the same edit session.
        SessionOpenInfo sessionOpenInfo = new SessionOpenInfo(userAuthority, subjectSessionInfo.getSubjectId(),
                subjectSessionInfo.getEditSession().getEditKeyId(),
                subjectSessionInfo.getEditSession().getEditSessionId());
        AttributionType attributionType = aiChatResultDTO.getAttributionResult().getAttributionType();
        Intention intention = aiResolvedChartDTO.getOriginIntention();
        // Both calculations share one callback and differ only in the metric bean. The references
        // are read right after this call returns, so they hold results only if the callback has
        // run by then.
        conversationSessionSubjectService.executeEventWithEditSession(()->{
            top20AttributionResult.set(fineAttributionCalculationService.calculateAttribution(top20MetricAttributionBean, modelId, userAuthority, intention, subjectSessionInfo, attributionType));
            bottom20AttributionResult.set(fineAttributionCalculationService.calculateAttribution(bottom20MetricAttributionBean, modelId, userAuthority,intention, subjectSessionInfo, attributionType));
        }, sessionOpenInfo);
        // The flag is true only for FLUCTUATION; every other attribution type passes false.
        boolean isFluctuation = attributionType == AttributionType.FLUCTUATION;
        BIResult previewResult = aiResolvedChartDTO.getOriginData();

        // The AtomicReference holders themselves are passed rather than their lists. The preview
        // data comes from the chart resolved earlier.
        AttributionSortedTablesDTO attributionSortedTablesDTO = FineAttributionCalculationService.buildAttributionSortedTablesDTO(previewResult, attributionType, top20AttributionResult,subjectSessionInfo ,isFluctuation, bottom20AttributionResult);

        // Later tasks can read the table under "attributionSortedTables". The history snapshot is
        // filed under the DIMENSION_ATTRIBUTION tab.
        taskContext.putContextValue("attributionSortedTables", attributionSortedTablesDTO);
        sessionHistoryService.updateAttributionTableSnapshot(conversationSession.getChatSessionId(), queryId,  attributionSortedTablesDTO, AttributionTabType.DIMENSION_ATTRIBUTION);

        taskContext.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(
                buildTaskDataResponse(queryId,
                        TaskStatus.PROCESSING,
                        RetrievalResponseDTO.buildDataResponse(attributionSortedTablesDTO, RetrievalResponseDTO.Type.ATTRIBUTION_TABLE))
        ));
        //归因分析表格组合可视化
        MetricAttributionBean combinedTop20MetricAttributionBean = (MetricAttributionBean) taskContext.getContextValue("combinedTop20MetricAttributionBean").orElse(null);
        MetricAttributionBean combinedBottom20MetricAttributionBean = (MetricAttributionBean) taskContext.getContextValue("combinedBottom20MetricAttributionBean").orElse(null);
        // The combined section is optional. If either combined bean is absent, no combined
        // calculation, snapshot or event happens.
        if (combinedTop20MetricAttributionBean != null && combinedBottom20MetricAttributionBean != null) {
            AtomicReference<List<AttributionTableRowDataDTO>> combineTop20AttributionResult = new AtomicReference<>();
            AtomicReference<List<AttributionTableRowDataDTO>> combineBottom20AttributionResult = new AtomicReference<>();


            // Same model, intention, attribution type and edit session as the first calculation.
            // Only the metric beans differ.
            conversationSessionSubjectService.executeEventWithEditSession(()->{
                combineTop20AttributionResult.set(fineAttributionCalculationService.calculateAttribution(combinedTop20MetricAttributionBean, modelId, userAuthority, intention, subjectSessionInfo, attributionType));
                combineBottom20AttributionResult.set(fineAttributionCalculationService.calculateAttribution(combinedBottom20MetricAttributionBean, modelId, userAuthority,intention, subjectSessionInfo, attributionType));
            }, sessionOpenInfo);

            AttributionSortedTablesDTO combinedAttributionSortedTablesDTO = FineAttributionCalculationService.buildAttributionSortedTablesDTO(previewResult, attributionType, combineTop20AttributionResult,subjectSessionInfo ,isFluctuation, combineBottom20AttributionResult);
            taskContext.putContextValue("combinedAttributionSortedTablesDTO", combinedAttributionSortedTablesDTO);
            // Saved under COMBINATION_ATTRIBUTION, so it does not overwrite the dimension table
            // snapshot for the same query id.
            sessionHistoryService.updateAttributionTableSnapshot(conversationSession.getChatSessionId(), queryId,  combinedAttributionSortedTablesDTO, AttributionTabType.COMBINATION_ATTRIBUTION);


            taskContext.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(
                    buildTaskDataResponse(queryId,
                            TaskStatus.PROCESSING,
                            RetrievalResponseDTO.buildDataResponse(combinedAttributionSortedTablesDTO, RetrievalResponseDTO.Type.ATTRIBUTION_COMBINED_TABLE))
            ));

        }


        // This check runs after the tables have already been streamed, so an intention without
        // calculations fails only at the decomposition stage.
        List<Calculation> calculationList = intention.getCalculation_list();
        if(CollectionUtils.isEmpty(calculationList)){
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);

        // Only the first calculation's metric becomes the root of the decomposition tree.
        MetricModel parentMetric = (MetricModel) calculation.getMetric();


        //是否是下钻拆解
        AIChatResultDTO aiChatResult = (AIChatResultDTO) taskContext.getContextValue("aiChatResultDTO").orElse(null);
        // With no chat result or no attribution result, the task ends after the tables without any
        // decomposition output.
        if(aiChatResult == null || aiChatResult.getAttributionResult() == null) {
            return;
        }
        List<AttributionTabType> attributionTabs = aiChatResult.getAttributionResult().getAttributionTabs();
        // The decomposition tree is built only when the tabs include DECOMPOSITION_ATTRIBUTION.
        if(!attributionTabs.contains(AttributionTabType.DECOMPOSITION_ATTRIBUTION)){
            return;
        }


        // The field id of the parent metric is resolved through the transfer model id. It is then
        // passed as the tree's starting field.
        String fieldId = AttributionResultHelper.getFieldIdByTransferModelId(transferModelId, subjectSessionInfo, parentMetric);
        AttributionDecompositionNodeDTO parentNodeVariable =
                metricDecompositionCalculationService.buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, intention, conversationSession, modelId, previewResult, parentMetric, queryId);

        // The node is stored in the context and in the history snapshot even when it is null. The
        // client event below is sent only for a non-null node.
        taskContext.putContextValue("attributionDecompositionNode", parentNodeVariable);
        sessionHistoryService.updateAttributionDecompositionNodeSnapshot(conversationSession.getChatSessionId(), queryId,  parentNodeVariable);

        if(parentNodeVariable != null) {
            taskContext.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(
                    buildTaskDataResponse(queryId,
                            TaskStatus.PROCESSING,
                            RetrievalResponseDTO.buildDataResponse(parentNodeVariable, RetrievalResponseDTO.Type.DECOMPOSITION_TREE))
            ));
        }


    }

    @Override
    public String getType() {
        // Identifier under which this task type is registered and reported.
        return "AttributionVisualization";
    }
}
