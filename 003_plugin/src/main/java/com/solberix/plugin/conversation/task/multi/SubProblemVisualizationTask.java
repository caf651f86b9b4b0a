/*
 * Fetches row data for the charts resolved by StructuredSubProblemFrameworkTask, keeps only charts
 * that returned data, and decides whether the code agent should write code over them. realExecute
 * first sends the stored aiChatResultDTO to the client, then loads chart data. It either sets
 * isDataEmpty when no chart is left, or stores a SubProblemCodeAgentResult holding the kept
 * charts, their intentions, the callAgent choice and, when the agent is called, the streamed
 * Python code. SubProblemConclusionTask reads both keys.
 */
package com.solberix.plugin.conversation.task.multi;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.connector.bean.StreamResponse;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.data.LLMBasedDataQueryService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.task.multi.result.SubProblemCodeAgentResult;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public class SubProblemVisualizationTask extends AbstractTask {

    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final CopilotStreamConnector copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
    private final LLMBasedDataQueryService llmBasedService = ConversationContext.getBean(LLMBasedDataQueryService.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Locale locale = context.getLocale();
        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        String focusSubjectId = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(focusSubjectId);
        AIChatResultDTO aiChatResultDTO = context.<AIChatResultDTO>getContextValue("aiChatResultDTO")
                .orElseThrow(() -> new Exception("aiChatResultDTO missing"));
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence")
                .orElseThrow(() -> new Exception("finalSentence missing"));
        // The resolved charts are pushed to the client as a chat response before any data is
        // loaded, so they show even if later steps stop early.
        context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING,
                RetrievalResponseDTO.buildDataResponse(aiChatResultDTO, RetrievalResponseDTO.Type.CHAT_RESPONSE))));

        // 空数据检验
        List<ChartDataBean> nonEmptyChartDataBeans = new ArrayList<>();
        List<Intention> intentionList = new ArrayList<>();
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        List<ChartDataBean> chartDataBeans = llmBasedService.getChartDataBeans(
                aiChatResultDTO.getResolvedCharts(),
                conversationSession,
                subjectSessionInfo,
                context.getUserAuthority(),
                context.getLocale()
        );
        // The loop reads resolved charts by the same index as chartDataBeans, so the two lists are
        // taken to match one to one.
        for (int i = 0; i < chartDataBeans.size(); i++) {
            ChartDataBean chartDataBean = chartDataBeans.get(i);
            // A chart is kept only when its field data is non-empty and its first entry is a
            // non-empty collection; e.g. with three charts where the second's first entry is
            // empty, charts 0 and 2 are kept with their intentions, in that order.
            if(CollectionUtils.isNotEmpty(chartDataBean.getFieldData()) && CollectionUtils.isNotEmpty((Collection) chartDataBean.getFieldData().get(0))){
                nonEmptyChartDataBeans.add(chartDataBean);
                intentionList.add(aiChatResultDTO.getResolvedCharts().get(i).getOriginIntention());
            }
        }
        // 无数据,不进行可视化
        if(nonEmptyChartDataBeans.isEmpty()){
            // Returning here leaves no subProblemCodeAgentResult in the context;
            // SubProblemConclusionTask checks this flag first and skips its conclusion.
            context.putContextValue("isDataEmpty", true);
            return;
        }
        // 生成代码
        List<KnowledgeBean> matchedAndForceKnowledgeBeans = context.<List<KnowledgeBean>>getContextValue("matchedAndForceKnowledgeBeans")
                .orElse(Collections.emptyList());
        // Both the global code-agent setting and the connector's verdict on this question, data
        // and knowledge must agree; when the setting is off, needCallAgent is not called at all.
        boolean callAgent = isCodeAgentEnabled() && copilotConnector.needCallAgent(finalSentence, nonEmptyChartDataBeans, intentionList, copilotLLMConfigBean, matchedAndForceKnowledgeBeans, locale);
        SubProblemCodeAgentResult result = new SubProblemCodeAgentResult();
        // finalSentence, not the merged sentence stored by the framework task, is recorded as the
        // merge-completed sentence.
        result.setMergeCompletedSentence(finalSentence);
        result.setCallAgent(callAgent);
        result.setChartDataBeans(nonEmptyChartDataBeans);
        result.setIntentionList(intentionList);
        if(callAgent){
            StreamReportBuffer streamReportBuffer = new StreamReportBuffer();
            // Opening and closing fences frame the streamed code as a Python block in the thinking
            // output.
            thinking(context, "```Python\n");
            // A stream error is passed to the emitter's completeWithError rather than thrown by
            // this task.
            copilotStreamConnector.getGenerateCode(finalSentence, nonEmptyChartDataBeans, intentionList, copilotLLMConfigBean, locale, matchedAndForceKnowledgeBeans, response -> {
                // Every response is emitted as thinking, but only a response whose data, delta and
                // content are all present adds text to the buffer.
                Optional.ofNullable(response)
                        .map(StreamResponse::getData)
                        .map(StreamResponse.StreamResponseData::getDelta)
                        .map(StreamResponse.Delta::getContent)
                        .ifPresent(streamReportBuffer.getContent()::append);
                emitThinkingResult(context, response);
            }, e -> context.getSseEmitter().completeWithError(e));
            thinking(context, "\n```\n");
            // The code is read from the buffer once getGenerateCode returns and is set on the
            // result only in the agent path; otherwise the code stays unset.
            String code = streamReportBuffer.getContent().toString();
            result.setCode(code);
        }
        context.putContextValue("subProblemCodeAgentResult", result);
    }

    @Override
    public String getType() {
        return "SubProblemVisualization";
    }

    /**
     * Reads the setting from CopilotConfig's LLM enable bean, a different source from the
     * queryAssistant check used by SubProblemConclusionTask.
     */
    private boolean isCodeAgentEnabled(){
        return CopilotConfig.getInstance().getLlmEnableBean().isCodeAgentEnabled();
    }


}
