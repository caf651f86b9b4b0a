/*
 * Turns the charts that an earlier task resolved into a conclusion, streams it to the client and
 * saves it in the session history. It needs "aiChatResultDTO" and "subjectSessionInfo" already in
 * the task context, so the task that stores them must run first. It fetches chart data and drops
 * charts without data. The agent path runs only when the code agent is enabled and a permit is
 * obtained within 30 seconds: it either generates and executes Python code or streams a plain-text
 * conclusion. In every other case only the thinking message is sent and nothing is saved.
 */
package com.solberix.plugin.conversation.task.query;

import com.solberix.plugin.ai.base.connector.utils.StreamConnectorUtils;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalThinkingResponseDTO;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.service.query.data.LLMBasedDataQueryService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 数据查询结论总结任务
 * 1. 获取图表数据
 * 2. 准备conclusion数据
 * 3. 执行conclusion任务
 */
public class DataQueryConclusionTask extends AbstractTask {

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final CopilotStreamConnector copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);
    private final LLMBasedDataQueryService llmBasedService = ConversationContext.getBean(LLMBasedDataQueryService.class);

    /**
     * Static, so every task instance in the JVM shares it: at most 20 generations run at once, and
     * each caller waits up to 30 seconds for a permit.
     */
    private static final Semaphore codeExecuteSemaphore = new Semaphore(20);

    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);

    private final ConversationSessionHistoryService historyService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        Locale locale = context.getLocale();
        ConversationChatSession session = ((ConversationChatSession) context.getSession());
        //执行conclusion任务
        Optional<AIChatResultDTO> aiChatResultDTOOptional = context.getContextValue("aiChatResultDTO");
        // Throws when no earlier task stored the chat result under this key.
        AIChatResultDTO aiChatResultDTO = aiChatResultDTOOptional.orElseThrow(() -> new RuntimeException("aiChatResultDTO missing"));
        ConversationSubjectSessionInfo subjectSessionInfo = context.<ConversationSubjectSessionInfo>getContextValue("subjectSessionInfo").orElseThrow(() -> new RuntimeException("subjectSessionInfo missing"));

        // Only the first resolved chart's transferred question becomes the conclusion query,
        // although data is fetched for every resolved chart below.
        AIResolvedChartDTO resolvedChartDTO = aiChatResultDTO.getResolvedCharts().stream().findFirst().orElseThrow(() -> new RuntimeException("no resolved chart"));
        QuerySentence conclusionQuery = resolvedChartDTO.getTransferredQuestion();
        //获取图表数据
        List<ChartDataBean> chartDatas = new ArrayList<>();
        List<Intention> intentionList = new ArrayList<>();
        // The loop below pairs bean i with resolved chart i, so this list must come back in the
        // same order as getResolvedCharts().
        List<ChartDataBean> chartDataBeans = llmBasedService.getChartDataBeans(aiChatResultDTO.getResolvedCharts(), session, subjectSessionInfo, context.getUserAuthority(), context.getLocale());
        // 移除空的图表数据
        for (int i = 0; i < chartDataBeans.size(); i++) {
            ChartDataBean chartDataBean = chartDataBeans.get(i);
            // Keeps a chart only if its field data and that data's first entry are both non-empty.
            // Example: beans [A empty, B with data] give chartDatas [B] and intentionList
            // [intention of chart 1], so the two lists stay aligned.
            if (CollectionUtils.isNotEmpty(chartDataBean.getFieldData()) && CollectionUtils.isNotEmpty(chartDataBean.getFieldData().get(0))) {
                chartDatas.add(chartDataBean);
                intentionList.add(aiChatResultDTO.getResolvedCharts().get(i).getOriginIntention());
            }
        }
        // Sent before the empty check, so the client sees this message even when no chart has
        // data.
        thinking(context, getLocalText(locale, "Fine-Plugin-ChatBI_Conclusion_Generate"));

        if (CollectionUtils.isNotEmpty(chartDatas)) {
            CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
            // 生成最终response
            if (queryAssistant.isCodeAgentEnabled()) {
                // Returns false on timeout, and the try body then does nothing. An interrupt
                // throws before the try, so no release is attempted for a permit never taken.
                boolean acquire = codeExecuteSemaphore.tryAcquire(30, TimeUnit.SECONDS);
                try {
                    if (acquire) {
                        // Absent knowledge defaults to an empty list rather than null.
                        List<KnowledgeBean> matchedAndForceKnowledgeBeans = context.<List<KnowledgeBean>>getContextValue("matchedAndForceKnowledgeBeans").orElse(Collections.emptyList());
                        // The connector decides between the code path and the plain conclusion
                        // path.
                        boolean needCallAgent = copilotConnector.needCallAgent(conclusionQuery, chartDatas, intentionList, copilotLLMConfigBean, matchedAndForceKnowledgeBeans, locale);
                        ConversationHistoryRound currentRound = (ConversationHistoryRound) context.getCurrentRound();
                        if (needCallAgent) {
                            // Collects the text content of each streamed code chunk.
                            StringBuilder generatedCode=new StringBuilder();
                            // Opens a python code fence in the thinking stream so the streamed
                            // code shows as one block on the client.
                            context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskThinkingResponse(context.getQueryId(), RetrievalThinkingResponseDTO.buildStreamThinking("\n\n``` python \n",false))));
                            // A one-element array lets the error callback hand its error out of
                            // the lambda.
                            Object[] codeError = new Object[1];
                            // Each chunk is shown to the client as thinking and appended to
                            // generatedCode. Both generatedCode and codeError are read right after
                            // this call returns.
                            copilotStreamConnector.getGenerateCode(conclusionQuery, chartDatas, intentionList, copilotLLMConfigBean, locale, matchedAndForceKnowledgeBeans,
                                    response1 -> {
                                emitThinkingResult(context, response1);
                                generatedCode.append(StreamConnectorUtils.collectContentFromResponse(response1));
                            },  e -> {
                                codeError[0] = e;
                            });
                            // The closing fence is sent before the error check, so the client's
                            // code block is closed even when generation failed.
                            context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskThinkingResponse(context.getQueryId(), RetrievalThinkingResponseDTO.buildStreamThinking("\n```",true))));
                            // Stops before executing code that may be incomplete.
                            rethrowStreamError(codeError[0]);
                            String code=generatedCode.toString();
                            //代码执行
                            String codeExecResult = copilotConnector.getCodeExecResult(code, conclusionQuery, chartDatas, intentionList, copilotLLMConfigBean, locale);
                            context.getSseEmitter().send(SseEmitter.event().id(UUID.randomUUID().toString()).data(buildTaskDataResponse(context.getQueryId(), TaskStatus.PROCESSING, RetrievalResponseDTO.buildStringData(codeExecResult))));
                            //执行结果作为结论存入数据库
                            ConclusionDTO conclusionDTO = new ConclusionDTO(ConversationConstants.CONCLUSION_TITLE, QuerySentence.createSimpleSentence(codeExecResult));
                            // The conclusion is set on the in-memory round and also persisted
                            // under this session id and query id.
                            currentRound.setConclusion(conclusionDTO);
                            historyService.updateConclusionSnapshot(session.getChatSessionId(),context.getQueryId(), conclusionDTO);

                        } else {
                            // Without the agent, conclusion chunks go to the client through
                            // emitStreamResponse instead of as thinking.
                            StringBuilder conclusion =new StringBuilder();
                            Object[] conclusionError = new Object[1];
                            copilotStreamConnector.getResultConclusion(conclusionQuery, chartDatas, intentionList, copilotLLMConfigBean, locale, matchedAndForceKnowledgeBeans,
                                    r -> {
                                emitStreamResponse(r,context);
                                conclusion.append(StreamConnectorUtils.collectContentFromResponse(r));
                            }, e -> {
                                conclusionError[0] = e;
                            });
                            // Thrown before saving, so a failed stream never stores a partial
                            // conclusion.
                            rethrowStreamError(conclusionError[0]);
                            ConclusionDTO conclusionDTO = new ConclusionDTO(ConversationConstants.CONCLUSION_TITLE, QuerySentence.createSimpleSentence(conclusion.toString()));
                            currentRound.setConclusion(conclusionDTO);
                            historyService.updateConclusionSnapshot(session.getChatSessionId(),context.getQueryId(), conclusionDTO);

                        }
                    }
                } finally {
                    // 只释放实际获取到的许可
                    if (acquire) {
                        // Releasing a permit that was never acquired would raise the available
                        // count above 20.
                        codeExecuteSemaphore.release();
                    }
                }
            }

        }

    }

    /**
     * A null error means success. A Throwable is wrapped with its cause kept, and any other object
     * becomes the message, e.g. "timeout" gives RuntimeException("timeout").
     */
    private static void rethrowStreamError(Object error) {
        if (error instanceof Throwable) {
            throw new RuntimeException((Throwable) error);
        }
        if (error != null) {
            throw new RuntimeException(String.valueOf(error));
        }
    }

    /**
     * Type name this task reports.
     */
    @Override
    public String getType() {
        return "DataQueryConclusion";
    }
}
