/*
 * Writes the final conclusion for a multi-part question from the chart data and code-agent
 * decision that SubProblemVisualizationTask left in the context. When that task flagged the data
 * as empty, it only posts a skip message. Otherwise, with the code agent enabled, it either runs
 * the generated code and sends its output as the conclusion, or streams a model-written conclusion
 * to the client while collecting it. Both paths save the text on the current history round and in
 * the session history snapshot. With the code agent disabled, it posts only the progress message
 * and saves nothing.
 */
package com.solberix.plugin.conversation.task.multi;

import com.solberix.plugin.ai.base.connector.utils.StreamConnectorUtils;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.task.multi.result.SubProblemCodeAgentResult;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SubProblemConclusionTask extends AbstractTask {

    /**
     * Beans are resolved once at construction; the stream connector serves the text path and the
     * plain connector the code-execution path.
     */
    private final CopilotStreamConnector copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final QueryAssistant queryAssistant= ConversationContext.getBean(QueryAssistant.class);
    private final ConversationSessionHistoryService historyService = ConversationContext.getBean(ConversationSessionHistoryService.class);


    @Override
    protected void realExecute(TaskContext context) throws Exception {
        // A missing flag counts as data present; SubProblemVisualizationTask sets it to true when
        // no chart returned rows and then stores no subProblemCodeAgentResult, so this early
        // return avoids the missing-value error below.
        boolean isDataEmpty = context.<Boolean>getContextValue("isDataEmpty").orElse(false);
        // 数据为空，跳过得出结论
        if(isDataEmpty){
            FineLoggerFactory.getLogger().info("Result is empty, skip generate conclusion");
            thinking(context, getLocalText(context.getLocale(), "Fine-Plugin-ChatBI_Result_Empty_Skip_Conclusion"));
            return;
        }

        SubProblemCodeAgentResult codeAgentResult = context.<SubProblemCodeAgentResult>getContextValue("subProblemCodeAgentResult")
                .orElseThrow(() -> new RuntimeException("subProblemCodeAgentResult missing"));
        QuerySentence finalSentence = context.<QuerySentence>getContextValue("finalSentence")
                .orElseThrow(() -> new Exception("finalSentence missing"));
        Locale locale = context.getLocale();
        ConversationChatSession session = (ConversationChatSession) context.getSession();
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // 得出结论
        thinking(context, getLocalText(locale, "Fine-Plugin-ChatBI_Conclusion_Generate"));
        // The enabled state is read from queryAssistant here; the two branches below follow the
        // callAgent choice already stored in the code-agent result.
        if (queryAssistant.isCodeAgentEnabled()) {
            ConversationHistoryRound currentRound = (ConversationHistoryRound) context.getCurrentRound();
            if (codeAgentResult.isCallAgent()) {
                // The generated code runs against the non-empty chart data and their intentions,
                // and its output is sent to the client as one string event and used as the
                // conclusion text.
                String codeExecResult = copilotConnector.getCodeExecResult(codeAgentResult.getCode(),
                        finalSentence,
                        codeAgentResult.getChartDataBeans(),
                        codeAgentResult.getIntentionList(),
                        copilotLLMConfigBean,
                        locale);
                context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING,
                        RetrievalResponseDTO.buildStringData(codeExecResult))));
                ConclusionDTO conclusionDTO =new ConclusionDTO(ConversationConstants.CONCLUSION_TITLE,
                        QuerySentence.createSimpleSentence(codeExecResult));
                currentRound.setConclusion(conclusionDTO);
                historyService.updateConclusionSnapshot(session.getChatSessionId(),context.getQueryId(), conclusionDTO);
            } else {
                StringBuilder conclusion = new StringBuilder();
                // A one-slot array holds the stream error because the error lambda cannot assign a
                // local variable; it is checked once getResultConclusion returns.
                Object[] streamError = new Object[1];
                List<KnowledgeBean> matchedAndForceKnowledgeBeans = context.<List<KnowledgeBean>>getContextValue("matchedAndForceKnowledgeBeans")
                        .orElse(Collections.emptyList());
                copilotStreamConnector.getResultConclusion(finalSentence, codeAgentResult.getChartDataBeans(), codeAgentResult.getIntentionList(), copilotLLMConfigBean, locale, matchedAndForceKnowledgeBeans,
                        r -> {
                            emitStreamResponse(r, context);
                            conclusion.append(StreamConnectorUtils.collectContentFromResponse(r));
                        },
                        e -> {
                            streamError[0] = e;
                        });
                if (streamError[0] != null) {
                    // A stream error aborts the task before any conclusion is saved; a
                    // non-Throwable error object is dropped and the exception carries no cause.
                    throw new Exception("Conclusion stream failed",
                            streamError[0] instanceof Throwable ? (Throwable) streamError[0] : null);
                }
                // Saved the same way as the code path: title plus text, on the round and in the
                // snapshot keyed by session id and query id.
                ConclusionDTO conclusionDTO =new ConclusionDTO(ConversationConstants.CONCLUSION_TITLE,
                        QuerySentence.createSimpleSentence(conclusion.toString()));
                currentRound.setConclusion(conclusionDTO);
                historyService.updateConclusionSnapshot(session.getChatSessionId(), context.getQueryId(),conclusionDTO);
            }
        }
    }

    @Override
    public String getType() {
        return "SubProblemConclusion";
    }

}
