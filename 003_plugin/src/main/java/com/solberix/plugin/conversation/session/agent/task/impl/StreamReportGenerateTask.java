/*
 * Runs the final report step of an agent round: it reads the current round from agent memory,
 * groups that round's task results, and picks one of three streaming assistants by the round's
 * plan type to write the report. beforeTask tells the client the step has begun, and doTask builds
 * the token stream and hands it to sendMessage. The callbacks registered there forward each
 * fragment as an "answer" event over SSE. When the stream finishes, the completion handler keeps
 * the full text, sends knowledge quotes and follow-up suggestions, then closes the emitter; a
 * stream error closes it with that error instead.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.AgentSuggester;
import com.solberix.plugin.conversation.session.agent.assistant.BaseReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.ContractKnowledgeStreamReportGenerateAssistant;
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

import org.jetbrains.annotations.NotNull;

/**
 * `StreamReportGenerateTask` 类继承自 `AbstractAgentTask<ReportGenerateResult>`，主要用于生成报告任务。
 * <p>
 * 该类在生成报告时使用流式响应的报告生成助手。
 * 具体使用哪个助手依据 `planType` 来决定。如果 `planType` 为 “DATA_KNOWLEDGE”，则调用合同知识专用的方法生成报告，
 * 如果为在线知识与数据则生成在线数据的报告，其余情况使用通用的报告生成器。
 * </p>
 */
public class StreamReportGenerateTask extends AbstractAgentTask<ReportGenerateResult> {

    /**
     * Chooses between the think and no-think settings of agentAIConfig for every assistant call;
     * the constructor always sets it to true, so the think setting is the one passed.
     */
    private final boolean thinkOption;

    /**
     * Full report text, written only in the stream's completion handler and then fed to the
     * suggester; it stays null until the stream has finished.
     */
    private String reportResult;

    /**
     * Looked up from ConversationContext once per task instance, when the object is built; it
     * supplies both the streaming model for reports and the plain chat model for suggestions.
     */
    private final AgentAIConfig agentAIConfig = ConversationContext.getBean(AgentAIConfig.class);

    private enum StreamPhase {
        INIT,           // 初始状态
        IN_REASONING,   // 正在思考中
        IN_CONTENT      // 已在输出正文
    }

    /**
     * 构造函数，用于初始化 `StreamReportGenerateTask` 任务实例。
     *
     * @param context 任务上下文对象
     *                该对象中包含所需数据和执行此任务所需信息。
     */
    public StreamReportGenerateTask(AgentTaskContext context) {
        super(context);
        this.thinkOption = true;
    }

    /**
     * 在执行报告生成任务之前发送流程节点状态事件。
     */
    @Override
    public void beforeTask() {
        // Sent as a flowNodeStatus event with status running, so the client can show progress
        // before any report tokens arrive.
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "正在整合信息，生成报告中...");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    /**
     * 执行报告生成的具体逻辑。
     * <p>
     * 该方法通过提取 `AgentMemory` 当前轮次的查询结果，根据任务的 `planType`
     * 来选择不同的报告生成方法。流式结果将通过 SSE 发送给客户端。
     * </p>
     *
     * @return 返回生成的报告结果 `ReportGenerateResult` 实例。
     * @throws IllegalStateException 如果没有找到当前的执行轮次，则抛出此异常。
     */
    @Override
    public ReportGenerateResult doTask() {
        // Only the current round is used; with no round in memory the method throws
        // IllegalStateException before anything is streamed.
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            PlanType planType = executorRound.getPlanType();
            // All task results of the round are grouped into online, knowledge and data lists
            // according to the plan type; the branches below index into these lists directly.
            QueryResultGroup queryResultGroup = AgentUtil.getQueryResultGroup(executorRound.getAllTaskResults(), planType);
            String conversationId = context.getConversationSession().getChatSessionId();
            SseEmitter emitter = context.getSseEmitter();
            TokenStream tokenStream;
            // This branch reads index 0 of the online and knowledge lists and indexes 0 and 1 of
            // the data list, so the data list is padded first; an empty online or knowledge list
            // would still make get(0) throw IndexOutOfBoundsException.
            if (planType.equals(PlanType.ONLINE_KNOWLEDGE_DATA_DATA)) {
                // 先进行数据检查
                this.dataCheck(queryResultGroup);
                KnowledgeOnlineDataStreamReportGenerateAssistant knowledgeOnlineDataStreamReportGenerateAssistant = AiServices.create(KnowledgeOnlineDataStreamReportGenerateAssistant.class, agentAIConfig.getStreamChatModel());

                tokenStream = knowledgeOnlineDataStreamReportGenerateAssistant.generateReport(
                        executorRound.getOriginQuery(),
                        queryResultGroup.getOnlineQueryResultList().get(0),
                        queryResultGroup.getKnowledgeQueryResultList().get(0),
                        queryResultGroup.getDataQueryResultList().get(0),
                        queryResultGroup.getDataQueryResultList().get(1),
                        thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            } else if (planType.equals(PlanType.DATA_KNOWLEDGE)) {
                // This branch passes only the first data result, so the data list needs at least
                // one entry.
                ContractKnowledgeStreamReportGenerateAssistant assistant = AiServices.create(ContractKnowledgeStreamReportGenerateAssistant.class, agentAIConfig.getStreamChatModel());

                tokenStream = assistant.generateReport(executorRound.getOriginQuery(),
                        queryResultGroup.getDataQueryResultList().get(0),
                        thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            } else {
                StreamReportGenerateAssistant assistant = AiServices.create(StreamReportGenerateAssistant.class, agentAIConfig.getStreamChatModel());

                // For any other plan type, BaseReportGenerateAssistant picks the generator for
                // that plan, and the whole data and knowledge lists are passed as their toString
                // text rather than element by element.
                BaseReportGenerateAssistant.ReportGenerator<TokenStream> generator =
                        BaseReportGenerateAssistant.getReportGenerator(assistant, executorRound.getPlanType());
                tokenStream = generator.generate(executorRound.getOriginQuery(),
                        queryResultGroup.getDataQueryResultList().toString(),
                        queryResultGroup.getKnowledgeQueryResultList().toString(),
                        thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            }
            // Streaming and all later client events happen in the callbacks registered here; the
            // result returned below carries none of the report text.
            sendMessage(emitter, tokenStream, conversationId, executorRound);
        } else {
            throw new IllegalStateException("No executorRound found in agent memory.");
        }
        // Always a new empty ReportGenerateResult; the report itself only lives in reportResult
        // once the stream completes.
        return new ReportGenerateResult();
    }

    // 数据查询结果不足两条时，用空结果补齐
    private void dataCheck(QueryResultGroup queryResultGroup) {
        // Pads the list in place until it has two entries: a list of one result gets one extra
        // entry, and an empty list gets two. The padding is the toString text of a DataQueryResult
        // whose fields are all null, because the list holds strings.
        while (queryResultGroup.getDataQueryResultList().size() < 2) {
            DataQueryResult emptyDataQueryResult = new DataQueryResult();
            queryResultGroup.getDataQueryResultList().add(emptyDataQueryResult.toString());
        }

    }

    /**
     * Nothing is written to memory and nothing separate is sent here; the report reaches the
     * client only through the SSE callbacks in sendMessage.
     */
    @Override
    public void reportToMemory() {
    }

    @Override
    public void respond() {
    }

    /**
     * 发送流式消息到客户端。
     * <p>
     * 使用 `TokenStream` 处理生成的内容并通过 SSE 发送到客户端。
     * 在流式响应过程中，如果有错误发生则以错误结束事件流，最后的消息发送完毕后会关闭事件流。
     * </p>
     *
     * @param emitter           `SseEmitter` 实例，用于发送 SSE 消息。
     * @param tokenStream       `TokenStream` 生成的内容流。
     * @param conversationId    当前会话的 ID。
     * @param executorRound     具体的执行轮次信息。
     */
    private void sendMessage(final SseEmitter emitter, final TokenStream tokenStream,
                             final String conversationId, final AgentMemory.ExecutorRound executorRound) {
        tokenStream
                .onNext(text -> {
                    // Each fragment becomes its own answer event with a fresh random id, index 0
                    // and a null finish_reason, with the fragment text under message.content.
                    Map<String, Object> message = new HashMap<>();
                    message.put("role", "assistant");
                    Map<String, Object> data = new HashMap<>();
                    data.put("id", UUID.randomUUID().toString());
                    data.put("index", 0);
                    data.put("finish_reason", null);
                    message.put("content", text);
                    data.put("message", message);

                    sendEvent(emitter, conversationId, "answer", data);
                })
                .onComplete(text -> {
                    // The completion response holds the whole report, which is kept for the
                    // suggester call below.
                    reportResult = text.content().text();
                    Map<String, String> unTokenData = new HashMap<>();
                    unTokenData.put("symbol", "DONE");
                    sendEvent(emitter, conversationId, "unToken", unTokenData);
                    // A quote event is sent only when the round produced a knowledge query result;
                    // otherwise none is emitted.
                    Optional<KnowledgeQueryResult> knowledgeQueryResult = executorRound.getKnowledgeQueryTaskResult();
                    knowledgeQueryResult.ifPresent(queryResult -> {
                        Map<String, Object> quoteDataMap = getStringObjectMap(queryResult);
                        sendEvent(emitter, conversationId, "quote", quoteDataMap);
                    });
                    // Suggestions use the non-streaming chat model with the no-think setting, and
                    // the call runs inside the completion handler, so the emitter stays open until
                    // it returns.
                    AgentSuggester suggester = AiServices.create(AgentSuggester.class, agentAIConfig.getChatModel());

                    String suggest = suggester.suggest(executorRound.getOriginQuery(), reportResult, agentAIConfig.getNoThink());
                    List<String> questionList = AgentUtil.extractQuestionList(suggest);
                    Map<String, Object> dataMap = getStringObjectMap(questionList);
                    sendEvent(emitter, conversationId, "suggest", dataMap);
                    // The same DONE marker is sent a second time: once after the report text and
                    // once after the quote and suggestion events.
                    sendEvent(emitter, conversationId, "unToken", unTokenData);
                    // Completing must come last, since SseEmitter rejects events sent after it is
                    // completed.
                    emitter.complete();
                })
                .onError(emitter::completeWithError) // 流式响应出错时处理错误
                .start();
    }

    @NotNull
    private static Map<String, Object> getStringObjectMap(List<String> questionList) {
        // Turns question texts into suggestion entries in list order, each with its text under
        // "content". For example, ["A", "B"] gives two entries with contents A and B, and an empty
        // list yields an empty suggestions array.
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
        // Each KnowHowQueryResult maps its customer case name, content and link to title, summary
        // and link, in source order under quote_list; with no entries the list is empty.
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
}
