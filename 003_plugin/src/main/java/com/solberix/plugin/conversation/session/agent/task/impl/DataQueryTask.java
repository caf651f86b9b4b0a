/*
 * Runs one data-query step of an agent plan. It fills the step's query with values from earlier
 * steps, asks the chat service to resolve the question into charts, and keeps the first chart's
 * data in a shared DataQueryResult, capped at ten rows with numbers formatted. beforeTask and
 * respond send flowNodeStatus events over the session's SSE emitter before and after the work.
 * doTask fills the result through prepareQuery, query and setDataQueryResult. reportToMemory reads
 * that result, so it has to run after doTask: it stores the result in the current executor round
 * and, outside DATA plans, publishes rows of the common-schema columns under the step's output
 * placeholder.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataQueryTask extends AbstractAgentTask<DataQueryResult> {
    protected final String query;
    protected final String stepId;
    protected final UserAuthority userAuthority;
    /**
     * The one result object for the task: doTask, prepareQuery, query and setDataQueryResult write
     * into it, and reportToMemory and buildCommonSchemaFieldRows read it back.
     */
    protected final DataQueryResult dataQueryResult = new DataQueryResult();
    /**
     * The service beans are looked up from ConversationContext once, when the task is constructed,
     * not on each call.
     */
    protected final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    protected final ChatService chatService = ConversationContext.getBean(ChatService.class);

    public DataQueryTask(AgentTaskContext context, String query, String stepId) {
        super(context);
        this.userAuthority = context.getUserAuthority();
        this.query = query;
        this.stepId = stepId;
    }

    @Override
    public void beforeTask() {
        // Does nothing when memory has no current round; otherwise the plan step's name goes into
        // the running-status text.
        context.getAgentMemory().getCurrentRound().ifPresent(round -> {
            String stepName = round.getPlanStep(this.stepId).getName();

            Map<String, String> flowNodeData = new HashMap<>();
            flowNodeData.put("status", "running");
            flowNodeData.put("name", String.format("正在查询%s。", stepName));
            sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
        });
    }

    @Override
    public DataQueryResult doTask() {
        // Placeholders are substituted first, and the substituted text is stored on the result.
        String updatedQuery = AgentUtil.updateQuery(this.query, context);
        dataQueryResult.setUpdatedQuery(updatedQuery);

        // If a placeholder is still unresolved, the question is not sent and the step reports an
        // empty ResultData.
        if (AgentUtil.hasPlaceholder(updatedQuery)) {
            dataQueryResult.setResultData(new DataQueryResult.ResultData());
        } else {
            QueryContext queryContext = prepareQuery(context.getConversationSession(), updatedQuery);
            AIResolvedChartDTO aiResolvedChartDTO = query(queryContext);
            setDataQueryResult(aiResolvedChartDTO);
        }
        return dataQueryResult;
    }

    @Override
    public void reportToMemory() {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            executorRound.addTaskResult(stepId, dataQueryResult);

            // This checks the original query, not the substituted one, so a step whose query held
            // a placeholder publishes nothing. Nothing is published in DATA plans, or when no
            // result data was set.
            if (!AgentUtil.hasPlaceholder(query)) {
                if (dataQueryResult.getResultData() != null && !executorRound.getPlanType().equals(PlanType.DATA)) {
                    List<String> fieldNames = buildCommonSchemaFieldRows();
                    // The rows are stored under the step's declared output name, where later steps
                    // can look them up as placeholder data.
                    executorRound.putPlaceholderAndRealData(executorRound.getPlanStep(stepId).getOutput(), fieldNames);
                }
            }
        } else {
            throw new IllegalStateException("No current round found in agent memory.");
        }
        // 向后续Task传递相关Data信息
    }

    protected QueryContext prepareQuery(ConversationSession conversationSession, String query) {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            String subjectId = executorRound.getPlanStep(stepId).getSubjectId();
            // Focus moves to the step's subject before the cut and resolve calls, which also
            // receive that subject id.
            conversationSession.switchFocusingSubject(subjectId);

            String chatSessionId = conversationSession.getChatSessionId();
            QuerySentence finalSentence = QuerySentence.createSimpleSentence(query, subjectId);
            QuerySentence question = aiConnector.cut(
                    finalSentence,
                    new ArrayList<>(),
                    conversationSession.getChatSessionId(),
                    subjectId,
                    AIFunction.CONVERSATION);

            return new QueryContext(executorRound, subjectId, chatSessionId, question);
        } else {
            // Without a current round no context can be built, so the result is set to empty data
            // and null is returned.
            FineLoggerFactory.getLogger().info("current round is not present");
            dataQueryResult.setResultData(new DataQueryResult.ResultData());
            return null;
        }
    }

    protected AIResolvedChartDTO query(QueryContext queryContext) {
        try {
            // Each call passes a fresh random UUID, the "smart" mode, the default response
            // strategy and the step's subject; the remaining arguments are an empty list and two
            // nulls.
            AIChatResultDTO aiChatResultDTO = chatService.resolveQuestion(
                    queryContext.getFinalSentence(),
                    queryContext.getChatSessionId(),
                    userAuthority,
                    false,
                    RandomUtils.getUUID(),
                    "smart",
                    ResponseStrategy.DEFAULT,
                    queryContext.getSubjectId(),
                    Collections.emptyList(),
                    null,
                    null);
            // Only the first resolved chart is used. An empty chart list gives null, which
            // setDataQueryResult logs as no result.
            return aiChatResultDTO.getResolvedCharts().isEmpty() ? null : aiChatResultDTO.getResolvedCharts().get(0);
        } catch (Throwable t) {
            FineLoggerFactory.getLogger().info("query error", t);
            dataQueryResult.setResultData(new DataQueryResult.ResultData());
            return null;
        }
    }

    protected void setDataQueryResult(AIResolvedChartDTO aiResolvedChartDTO) {
        if (aiResolvedChartDTO != null) {
            ChartDataBean chartDataBean = conversationCalculationService.getChartDataBean(
                    aiResolvedChartDTO.getOriginData(),
                    null,
                    Locale.CHINA);

            // The data is capped at ten rows before formatting, so only those rows are formatted
            // and stored.
            AgentUtil.limitChartDataRows(chartDataBean, 10);

            // fieldData is a list of columns, one per field name. Every cell is passed through
            // AgentUtil.formatNumber, and the column nesting is kept.
            List<List<String>> formattedData = chartDataBean.getFieldData().stream()
                    .map(row -> row.stream()
                            .map(AgentUtil::formatNumber)
                            .collect(Collectors.toList()))
                    .collect(Collectors.toList());

            dataQueryResult.setResultData(new DataQueryResult.ResultData(chartDataBean.getFieldNames(), formattedData));
        } else {
            // 没有返回任何结果，提交意图识别结果为空，或意图错误
            FineLoggerFactory.getLogger().warn("AIResolvedChartDTO is null. Possibly due to failed intent detection or empty result.");
        }
    }


    @Override
    public void respond() {
        // Sent after the query ends. The status stays "running"; only the message changes.
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "查询完毕。");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    /**
     * Turns the common-schema columns into one string per row, with values joined in field order
     * and no separator. Example: fields [name, amount, region], common names {name, region} and
     * columns [[A, B], [1, 2], [X, Y]] give ["AX", "BY"].
     */
    private List<String> buildCommonSchemaFieldRows() {
        DataQueryResult.ResultData resultData = dataQueryResult.getResultData();
        // If either list is empty there is nothing to join, and an empty list is published.
        if (CollectionUtils.isEmpty(resultData.getFieldNames()) || CollectionUtils.isEmpty(resultData.getFieldData())) {
            return Collections.emptyList();
        }
        List<Integer> commonIndexes = IntStream.range(0, resultData.getFieldNames().size())
                .filter(i -> context.getCommonSchemaNames().contains(resultData.getFieldNames().get(i)))
                .boxed()
                .collect(Collectors.toList());

        List<List<String>> commonSchemaData = commonIndexes.stream()
                .map(i -> resultData.getFieldData().get(i))
                .collect(Collectors.toList());
        List<String> fieldNames = new ArrayList<>();
        if (!commonSchemaData.isEmpty()) {
            // The row count comes from the first selected column. A shorter column adds an empty
            // string for each row it lacks, and rows past the first column's length are dropped.
            int rowCount = commonSchemaData.get(0).size();
            fieldNames = IntStream.range(0, rowCount)
                    .mapToObj(i -> commonSchemaData.stream()
                            .map(column -> i < column.size() ? String.valueOf(column.get(i)) : "")
                            .collect(Collectors.joining()))
                    .collect(Collectors.toList());
        }
        return fieldNames;
    }

    /**
     * Carries the round, subject id, session id and cut sentence from prepareQuery to query.
     */
    protected static class QueryContext {
        private final AgentMemory.ExecutorRound executorRound;
        private final String subjectId;
        private final String chatSessionId;
        private final QuerySentence finalSentence;

        public QueryContext(AgentMemory.ExecutorRound executorRound, String subjectId, String chatSessionId, QuerySentence finalSentence) {
            this.executorRound = executorRound;
            this.subjectId = subjectId;
            this.chatSessionId = chatSessionId;
            this.finalSentence = finalSentence;
        }

        public AgentMemory.ExecutorRound getExecutorRound() {
            return executorRound;
        }

        public String getSubjectId() {
            return subjectId;
        }

        public String getChatSessionId() {
            return chatSessionId;
        }

        public QuerySentence getFinalSentence() {
            return finalSentence;
        }
    }
}
