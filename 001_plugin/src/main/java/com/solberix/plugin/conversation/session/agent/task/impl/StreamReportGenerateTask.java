/*
 * Streams a report, built from the current round in agent memory, to the client token by token.
 * After the stream it sends knowledge quotes and follow-up question suggestions, then closes the
 * SSE emitter. doTask chooses the assistant by plan type: the four-step online plan gets a
 * dedicated assistant fed one online result, one knowledge result and two data results. Any other
 * plan gets a generator chosen by plan type, given the data and knowledge lists as text.
 * sendMessage starts the stream and uses a small phase machine to split tokens into reasoning and
 * content. Because everything is sent from the stream callbacks, reportResult is set only on
 * completion and respond does nothing.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.AgentSuggester;
import com.solberix.plugin.conversation.session.agent.assistant.BaseReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.KnowledgeOnlineDataStreamReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.StreamReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.config.AgentAIConfig;
import com.solberix.plugin.conversation.session.agent.bean.KnowHowQueryResult;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.bean.QueryResultGroup;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.session.agent.task.result.KnowledgeQueryResult;
import com.solberix.plugin.conversation.session.agent.task.result.ReportGenerateResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.TokenStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * @description: 生成流式报告任务
 */
public class StreamReportGenerateTask extends AbstractAgentTask<ReportGenerateResult> {

    /**
     * Fixed at true by the constructor, so the think setting from AgentAIConfig is what the report
     * model receives.
     */
    private final boolean thinkOption;
    private String reportResult;
    private final AgentAIConfig agentAIConfig = ConversationContext.getBean(AgentAIConfig.class);

    public StreamReportGenerateTask(AgentTaskContext context) {
        super(context);
        this.thinkOption = true;
    }

    @Override
    public void beforeTask() {
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "正在整合信息，生成报告中...");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    @Override
    public ReportGenerateResult doTask() {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            QueryResultGroup queryResultGroup = AgentUtil.getQueryResultGroup(executorRound.getAllTaskResults());
            String conversationId = context.getConversationSession().getChatSessionId();
            SseEmitter emitter = context.getSseEmitter();
            TokenStream tokenStream;
            if (executorRound.getPlanType().equals(PlanType.ONLINE_KNOWLEDGE_DATA_DATA)) {
                // Padding comes first because the call below reads index 1 of the data list.
                dataCheck(queryResultGroup);
                KnowledgeOnlineDataStreamReportGenerateAssistant knowledgeOnlineDataStreamReportGenerateAssistant = AiServices.create(KnowledgeOnlineDataStreamReportGenerateAssistant.class, agentAIConfig.getStreamChatModel());
                tokenStream = knowledgeOnlineDataStreamReportGenerateAssistant.generateReport(executorRound.getOriginQuery(),
                        queryResultGroup.getOnlineQueryResultList().get(0),
                        queryResultGroup.getKnowledgeQueryResultList().get(0),
                        queryResultGroup.getDataQueryResultList().get(0),
                        queryResultGroup.getDataQueryResultList().get(1),
                        thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            } else {
                // This branch covers every plan type except the four-step online one, and its
                // generator is selected by plan type.
                StreamReportGenerateAssistant assistant = AiServices.create(StreamReportGenerateAssistant.class, agentAIConfig.getStreamChatModel());
                BaseReportGenerateAssistant.ReportGenerator<TokenStream> generator = BaseReportGenerateAssistant.getReportGenerator(assistant, executorRound.getPlanType());
                tokenStream = generator.generate(executorRound.getOriginQuery(),
                        queryResultGroup.getDataQueryResultList().toString(),
                        queryResultGroup.getKnowledgeQueryResultList().toString(),
                        thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            }

            // sendMessage only registers callbacks and starts the stream. The emitter is completed
            // from those callbacks, not by doTask.
            sendMessage(emitter, tokenStream, conversationId, executorRound);
            return new ReportGenerateResult();
        }
        throw new IllegalStateException("No executorRound found in agent memory.");
    }

    /**
     * Pads the data list in place with the text of an empty DataQueryResult until it has at least
     * two entries. For example, one entry becomes two and zero entries become two. This requires
     * the list to be mutable.
     */
    private void dataCheck(QueryResultGroup queryResultGroup) {
        while (queryResultGroup.getDataQueryResultList().size() < 2) {
            DataQueryResult emptyDataQueryResult = new DataQueryResult();
            queryResultGroup.getDataQueryResultList().add(emptyDataQueryResult.toString());
        }
    }

    /**
     * INIT lasts until a "<think>" token arrives, IN_REASONING lasts until a token containing
     * "</think>", and IN_CONTENT covers the rest.
     */
    private enum StreamPhase {INIT, IN_REASONING, IN_CONTENT}

    private void sendMessage(SseEmitter emitter, TokenStream tokenStream, String conversationId, AgentMemory.ExecutorRound executorRound) {
        // The AtomicReference gives the lambda a mutable holder whose value carries over between
        // onNext calls.
        AtomicReference<StreamPhase> phase = new AtomicReference<>(StreamPhase.INIT);
        tokenStream
                .onNext(text -> {
                    // Tokens in INIT are dropped, and only a token exactly equal to "<think>"
                    // advances the phase. A stream that never sends that exact token therefore
                    // produces no answer events.
                    if (phase.get() == StreamPhase.INIT) {
                        if ("<think>".equals(text)) {
                            phase.set(StreamPhase.IN_REASONING);
                        }
                        return;
                    }
                    // Each answer event is built fresh, with a random id, index 0 and a null
                    // finish_reason.
                    Map<String, Object> message = new HashMap<>();
                    message.put("role", "assistant");

                    Map<String, Object> data = new HashMap<>();
                    data.put("id", UUID.randomUUID().toString());
                    data.put("index", 0);
                    data.put("finish_reason", null);

                    if (phase.get() == StreamPhase.IN_REASONING) {
                        // The token carrying the closing tag switches the phase and is not sent,
                        // along with any other text in that same token.
                        if (text != null && text.contains("</think>")) {
                            phase.set(StreamPhase.IN_CONTENT);
                            return;
                        }
                        // Reasoning tokens go out as reasoning_content, while tokens after the tag
                        // go out as content under the same "answer" event name.
                        message.put("reasoning_content", text);
                        data.put("message", message);
                        sendEvent(emitter, conversationId, "answer", data);
                    } else if (phase.get() == StreamPhase.IN_CONTENT) {
                        message.put("content", text);
                        data.put("message", message);
                        sendEvent(emitter, conversationId, "answer", data);
                    }
                })
                .onComplete(allResText -> {
                    // The generated text of the completion value is what the suggester receives.
                    this.reportResult = allResText.content().text();
                    // The DONE marker is sent once when the stream ends and again after the
                    // suggestions, reusing this same map.
                    Map<String, String> unTokenData = new HashMap<>();
                    unTokenData.put("symbol", "DONE");
                    sendEvent(emitter, conversationId, "unToken", unTokenData);

                    // 发送quote
                    Optional<KnowledgeQueryResult> knowledgeQueryResult = executorRound.getKnowledgeQueryTaskResult();
                    // A quote event is sent only when the round holds a knowledge query result.
                    knowledgeQueryResult.ifPresent(queryResult -> {
                        Map<String, Object> dataMap1 = getStringObjectMap(queryResult);
                        sendEvent(emitter, conversationId, "quote", dataMap1);
                    });

                    // Suggestions use the non-streaming chat model and always the no-think
                    // setting, whatever thinkOption is.
                    AgentSuggester suggester = AiServices.create(AgentSuggester.class, agentAIConfig.getChatModel());
                    String suggest = suggester.suggest(executorRound.getOriginQuery(), this.reportResult, agentAIConfig.getNoThink());

                    // The suggester's free text is parsed into a list of questions, and each one
                    // becomes one suggestion entry.
                    List<String> questionList = AgentUtil.extractQuestionList(suggest);

                    Map<String, Object> dataMap = getStringObjectMap(questionList);
                    sendEvent(emitter, conversationId, "suggest", dataMap);

                    sendEvent(emitter, conversationId, "unToken", unTokenData);
                    // Closing the emitter ends the SSE response. The onError handler below instead
                    // closes it with the stream's error.
                    emitter.complete();
                })
                .onError(emitter::completeWithError)
                .start();
    }

    @NotNull
    private static Map<String, Object> getStringObjectMap(List<String> questionList) {
        List<Map<String, String>> suggestions = new ArrayList<>();
        for (String question : questionList) {
            Map<String, String> suggestion = new HashMap<>();
            suggestion.put("id", "");
            suggestion.put("content", question);
            suggestions.add(suggestion);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("suggestions", suggestions);
        return dataMap;
    }

    @NotNull
    private static Map<String, Object> getStringObjectMap(KnowledgeQueryResult knowledgeQueryResult) {
        List<Map<String, String>> quoteList = new ArrayList<>();
        for (KnowHowQueryResult knowHowQueryResult : knowledgeQueryResult.getKnowHowQueryResult()) {
            Map<String, String> quote = new HashMap<>();
            quote.put("title", knowHowQueryResult.getCustomerCaseName());
            quote.put("summary", knowHowQueryResult.getCustomerCaseContent());
            quote.put("link", knowHowQueryResult.getCustomerCaseLink());
            quoteList.add(quote);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("quote_list", quoteList);
        return dataMap;
    }

    /**
     * Nothing is written back to memory, so the round keeps only what earlier tasks stored.
     */
    @Override
    public void reportToMemory() {

    }

    /**
     * Empty because the stream callbacks have already sent every event and completed the emitter.
     */
    @Override
    public void respond() {
    }
}
