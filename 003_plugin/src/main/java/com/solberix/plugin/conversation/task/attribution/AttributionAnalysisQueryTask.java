/*
 * Turns the one recognised attribution intention of a chat turn into a resolved chart and an
 * attribution result, records the query, and publishes both for the tasks that follow. realExecute
 * reads the sentence, quoted info, optional chart type and intention beans from the TaskContext.
 * It picks a chart type, builds ChartResolutionParams for ConversationCalculationService, and
 * passes the resolved chart to AttributionResultHelper. The outputs go into the context under
 * "aiChatResultDTO" and "resolvedChart", which AttributionFactorCalculationTask reads, so this
 * task has to run before that one. When there are no intention beans or no intentions, nothing is
 * stored.
 */
package com.solberix.plugin.conversation.task.attribution;

import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.utils.QueryRecordUtils;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class AttributionAnalysisQueryTask extends AbstractTask {

    private final ConversationCalculationService conversationCalculationService;
    private final ChartTypeService chartTypeService;

    /**
     * Services come from ConversationContext when the task is constructed, so the beans must
     * already be registered by the time a task instance is created.
     */
    public AttributionAnalysisQueryTask() {
        conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
        chartTypeService = ConversationContext.getBean(ChartTypeService.class);
    }

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        // This value is optional: when it is absent, the whole body is skipped and nothing is put
        // into the context.
        Optional<List<AIIntentionBean>> optionalAIIntentionBeans = context.getContextValue("aiIntentionBeans");
        // The sentence and the quoted info are mandatory, and a missing one fails the task with a
        // RuntimeException before any work starts.
        QuerySentence querySentence = (QuerySentence) context.getContextValue("sentence").orElseThrow(() -> new RuntimeException("query sentence missing"));
        QuotedInfoDTO quotedInfoDTO = (QuotedInfoDTO) context.getContextValue("quotedInfo").orElseThrow(() -> new RuntimeException("quotedInfos is missing"));
        // A null chart type is passed on to chartTypeService, which then decides the type from the
        // schema, status and intention alone.
        String chartType = (String) context.getContextValue("chartType").orElse(null);

        if (optionalAIIntentionBeans.isPresent()) {
            ConversationChatSession session = (ConversationChatSession) context.getSession();
            // A session without a focused subject fails here, because the schema, the subject id
            // and the recorded query all come from that subject.
            ConversationSubjectSessionInfo subjectSessionInfo = session.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);

            List<AIIntentionBean> aiIntentionBeanList = optionalAIIntentionBeans.get();
            // The assert is only checked when JVM assertions are enabled; otherwise any extra
            // beans are ignored and the first one is used.
            assert aiIntentionBeanList.size() == 1;
            AIIntentionBean aiIntentionBean = aiIntentionBeanList.get(0);

            Locale userLocale = context.getLocale();
            // The progress message goes out before the possibly slow chart resolution, so the
            // client sees activity straight away.
            this.thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_Attribution_Analysis_Query"));

            // If the bean carries no intentions, the task stops after the progress message, and no
            // chart or result is produced.
            if (!CollectionUtils.isEmpty(aiIntentionBean.getIntentions())) {
                assert aiIntentionBean.getIntentions().size() == 1;
                Intention intention = aiIntentionBean.getIntentions().get(0);
                IntentionStatus status = aiIntentionBean.getStatus();

                ChartType chartTypeEnum = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(), chartType, status, intention);

                List<QuerySentence> queryList = aiIntentionBean.getQueryList();
                // An empty query list gives a null transferredQuestion, so the resolution then has
                // only the raw query text in params to work with.
                QuerySentence completedSentence = queryList.isEmpty() ? null : queryList.get(0);

                ChartResolutionParams params = ChartResolutionParams.builder()
                        .status(status)
                        .intention(intention)
                        .conversationSession(session)
                        .subjectSessionInfo(subjectSessionInfo)
                        .modelId(aiIntentionBean.getModelId())
                        .transferredQuestion(completedSentence)
                        .chartType(chartTypeEnum)
                        .userAuthority(context.getUserAuthority())
                        .query(querySentence.getQuery())
                        .aiFunction(AIFunction.CONVERSATION)
                        .quotedInfo(quotedInfoDTO)
                        .locale(userLocale)
                        .build();

                AIResolvedChartDTO resolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
                // The intention, status and model id for the attribution come from the resolved
                // chart rather than from aiIntentionBean.
                AttributionResult attributionResult = AttributionResultHelper.buildAttributionResult(session, subjectSessionInfo,
                        params.getUserAuthority(), resolvedChartDTO.getOriginIntention(), resolvedChartDTO.getStatus(),
                        resolvedChartDTO, resolvedChartDTO.getModelId());
                AIChatResultDTO aiChatResultDTO = new AIChatResultDTO();
                aiChatResultDTO.setQueryId(context.getQueryId());
                aiChatResultDTO.setResolvedCharts(Collections.singletonList(resolvedChartDTO));
                aiChatResultDTO.setAttributionResult(attributionResult);
                aiChatResultDTO.setQuotedInfo(quotedInfoDTO);

                // A null attribution result aborts the task before the query is recorded, so
                // neither the record nor the context values exist for this query.
                if (attributionResult == null) {
                    throw new RuntimeException("attributionResult is null");
                }
                aiChatResultDTO.setQueryId(context.getQueryId());
                aiChatResultDTO.setResolvedCharts(Collections.singletonList(resolvedChartDTO));
                aiChatResultDTO.setAttributionResult(attributionResult);
                aiChatResultDTO.setQuotedInfo(quotedInfoDTO);

                // The query is recorded before the context values are put, so a failure in
                // onQueryFinish leaves "aiChatResultDTO" and "resolvedChart" unset.
                QueryRecordUtils.onQueryFinish(context, querySentence, subjectSessionInfo.getSubjectId(), context.getUserAuthority(), aiChatResultDTO);
                context.putContextValue("aiChatResultDTO", aiChatResultDTO);
                context.putContextValue("resolvedChart", resolvedChartDTO);
            }
        }
    }

    @Override
    public String getType() {
        // This type string identifies the task; it differs from the class name.
        return "AttributionAnalysisQuery";
    }
}
