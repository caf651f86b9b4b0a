/*
 * Asks a language model for a streamed conclusion on the attribution results and saves the
 * streamed report in the conversation history. realExecute needs the sorted attribution tables,
 * the query sentence and "modelId" (put by AttributionFactorCalculationTask) to be in the context
 * already. The combined tables and the decomposition node are optional and are passed as null when
 * absent. The task picks an LLM config, sends a progress message, then hands all of this, plus the
 * SSE emitter and a StreamReportBuffer, to CopilotStreamConnector with callbacks for each line and
 * for errors. The same buffer is then set on the current history round and saved as the report
 * snapshot with status SUCCESS.
 */
package com.solberix.plugin.conversation.task.attribution;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.impl.AbstractTask;
import com.solberix.plugin.conversation.connector.CopilotStreamConnector;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.log.FineLoggerFactory;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AttributionConclusionTask extends AbstractTask {
    private final ConversationConfigService configService;
    private final CopilotStreamConnector copilotStreamConnector;
    private final QueryAssistant queryAssistant;
    private final ConversationSessionHistoryService historyService;

    /**
     * All four services are looked up once from ConversationContext when the task is built.
     */
    public AttributionConclusionTask() {
        configService = ConversationContext.getBean(ConversationConfigService.class);
        copilotStreamConnector = ConversationContext.getBean(CopilotStreamConnector.class);
        queryAssistant = ConversationContext.getBean(QueryAssistant.class);
        historyService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    }

    @Override
    protected void realExecute(TaskContext context) throws Exception {
        ConversationChatSession session = (ConversationChatSession) context.getSession();
        // Without the sorted tables there is nothing to analyse, so the task fails at once with
        // IllegalStateException.
        AttributionSortedTablesDTO attributionSortedTablesDTO = (AttributionSortedTablesDTO) context.getContextValue("attributionSortedTables")
                .orElseThrow(() -> new IllegalStateException("attributionSortedTables is required"));

        QuerySentence querySentence = (QuerySentence) context.getContextValue("sentence").orElseThrow(() -> new RuntimeException("query sentence missing"));
        // The combined tables may be absent, and null is then forwarded to the connector as is.
        AttributionSortedTablesDTO combinedAttributionSortedTablesDTO = (AttributionSortedTablesDTO) context.getContextValue("combinedAttributionSortedTablesDTO").orElse(null);

        AttributionDecompositionNodeDTO attributionDecompositionNodeDTO = (AttributionDecompositionNodeDTO) context.getContextValue("attributionDecompositionNode").orElse(null);

        CopilotLLMConfigBean copilotLLMConfigBean = configService.getAlternativeCopilotLLMConfigBean();
        FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean: {}", ConversationMapper.write(copilotLLMConfigBean));
        ConversationLLMEnableBean conversationLLMEnableBean = configService.getCopilotLLMEnableBean();
        // The alternative config is kept only when result analysis is enabled and its params are
        // non-empty. For example, if it is enabled but the params are empty, or it is disabled
        // with any params, the default config from getCopilotLLMConfigBean is used instead.
        if (!conversationLLMEnableBean.isResultAnalysisEnabled() || copilotLLMConfigBean.getParams().isEmpty()) {
            FineLoggerFactory.getLogger().info("[FineChatService]getAlternativeCopilotLLMConfigBean configBean is empty");
            copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        }

        ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
        // The focused subject supplies the schema and the subject id for fuzzy matching; without
        // one the task throws AISessionNotFocusSubjectException.
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        // "modelId" holds the chart's own model id, as set by AttributionFactorCalculationTask,
        // and not the transfer model id.
        String transferredModelId = (String) context.getContextValue("modelId").orElseThrow(() -> new IllegalStateException("modelId is required"));
        // The reference is never reassigned, so every get() returns the one buffer that is handed
        // to the connector and later stored.
        AtomicReference<StreamReportBuffer> streamReportBufferRef = new AtomicReference<>(new StreamReportBuffer());

        String queryId = context.getQueryId();
        Locale userLocale = context.getLocale();
        this.thinking(context, getLocalText(userLocale, "Fine-Plugin-ChatBI_Conclusion_Generate"));
        //获得大模型分析结论
        copilotStreamConnector.getAttributionResultAnalysis(copilotLLMConfigBean,
                attributionDecompositionNodeDTO,
                attributionSortedTablesDTO,
                combinedAttributionSortedTablesDTO,
                context.getSseEmitter(),
                subjectSessionInfo.getSchemaBean(), querySentence.getQuery(),
                transferredModelId, queryAssistant.getFuzzMatchMap(subjectSessionInfo.getSubjectId()),
                context.getLocale(),
                streamReportBufferRef.get(),
                (line, buffer) -> processResponse(line, queryId, buffer),
                (exception) -> processError(exception, queryId));
        // After the connector call returns, the buffer handed to it is attached to the current
        // history round so the report belongs to that round.
        ConversationHistoryRound currentRound = (ConversationHistoryRound) context.getCurrentRound();
        currentRound.setReport(streamReportBufferRef.get());
        // The snapshot is stored under this query id with status SUCCESS.
        this.historyService.updateAnalysisReportSnapshot(context.getQueryId(), streamReportBufferRef.get(), QueryStatus.SUCCESS);
    }

    @Override
    public String getType() {
        // This type string identifies the task in the task chain.
        return "AttributionConclusion";
    }
}
