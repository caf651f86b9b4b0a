/*
 * Runs one knowledge-base step of an agent plan. It expands the step's query into one query per
 * stored value of its first placeholder, sends each query to the know-how client in parallel, and
 * turns the merged answers into entries of case name, link and content. Answers are deduplicated
 * by source id. They are then either capped at ten or, in DATA_KNOWLEDGE plans, matched against
 * the case column of the first step's DataQueryResult, which also receives contract rows built
 * from that match. All memory updates happen inside doTask: savePlaceholderAndRealData registers
 * the result in the current round and publishes common-schema index contents under the step's
 * output placeholder, so reportToMemory does nothing.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.KnowHowQueryResult;
import com.solberix.plugin.conversation.session.agent.bean.KnowHowRequestBean;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.client.factory.ClientFactory;
import com.solberix.plugin.conversation.session.agent.client.type.ClientType;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.response.KnowHowResponse;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.DataQueryResult;
import com.solberix.plugin.conversation.session.agent.task.result.KnowledgeQueryResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class KnowledgeQueryTask extends AbstractAgentTask<KnowledgeQueryResult> {
    private final String query;
    private final String stepId;
    /**
     * Filled at the end of doTask, but savePlaceholderAndRealData registers it in the round's task
     * results before that happens.
     */
    private final KnowledgeQueryResult knowledgeQueryResult = new KnowledgeQueryResult();
    private final ClientFactory clientFactory = ConversationContext.getBean(ClientFactory.class);

    public KnowledgeQueryTask(AgentTaskContext context, String query, String stepId) {
        super(context);
        this.query = query;
        this.stepId = stepId;
    }

    @Override
    public void beforeTask() {
        // Skipped when there is no current round; otherwise the step is announced by its plan
        // name.
        context.getAgentMemory().getCurrentRound().ifPresent(round -> {
            String stepName = round.getPlanStep(stepId).getName();

            Map<String, String> flowNodeData = new HashMap<>();
            flowNodeData.put("status", "running");
            flowNodeData.put("name", String.format("正在查询%s。", stepName));
            sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
        });

    }

    @Override
    public KnowledgeQueryResult doTask() {
        List<String> updatedQueryList = updateQueryList(this.query, context);
        List<KnowHowResponse> knowHowResponses = getKnowHowResponses(updatedQueryList);
        List<KnowHowResponse> finalKnowHowResponses = processKnowHowResponses(knowHowResponses);
        // Runs after the rename, so common-schema names are matched against renamed index titles,
        // for example 公司名称 in place of 客户.
        savePlaceholderAndRealData(finalKnowHowResponses);
        List<KnowHowQueryResult> knowHowQueryResultList = convertToKnowledgeQueryResult(finalKnowHowResponses);
        knowledgeQueryResult.setKnowHowQueryResult(knowHowQueryResultList);
        // The updated query is set to the original query, placeholder included, not to the
        // expanded list.
        knowledgeQueryResult.setUpdatedQuery(query);
        return knowledgeQueryResult;
    }

    /**
     * Only the first placeholder is expanded. Example: a query containing ${x} with stored values
     * [A, "", B] drops the blank and yields two queries, one with A and one with B replacing every
     * ${x}.
     */
    private static List<String> updateQueryList(String query, AgentTaskContext context) {
        if (!AgentUtil.hasPlaceholder(query)) {
            return Collections.singletonList(query);
        }

        String placeholder = AgentUtil.extractFirstPlaceholder(query);
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();

        // A query with a placeholder needs a current round and throws without one. A query without
        // a placeholder returns earlier and never reads memory.
        if (!currentRound.isPresent()) {
            throw new IllegalStateException("No current round found in agent memory.");
        }

        AgentMemory.ExecutorRound executorRound = currentRound.get();
        List<String> realData = executorRound.getRealDataByPlaceholder(placeholder).stream()
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toList());

        // If no usable values are stored, the query is kept as it is, placeholder included, and
        // one request is still sent.
        if (realData.isEmpty()) {
            return Collections.singletonList(query);
        }

        List<String> resultQueries = new ArrayList<>();
        String placeholderPattern = "${" + placeholder + "}";
        for (String data : realData) {
            resultQueries.add(query.replace(placeholderPattern, data));
        }
        return resultQueries;
    }

    @NotNull
    private List<KnowHowResponse> getKnowHowResponses(List<String> updatedQueryList) {
        // Sends one asynchronous request per query on the dedicated knowledge-query pool. Each
        // body carries the agent request's query id, user name and online flag along with that
        // query's text.
        List<CompletableFuture<List<KnowHowResponse>>> futures = updatedQueryList.stream()
                .map(query -> CompletableFuture.supplyAsync(() -> {
                    String requestBody = ConversationMapper.write(new KnowHowRequestBean(
                            this.context.getAgentRequestBean().getQueryId(),
                            query,
                            this.context.getAgentRequestBean().getUserName(),
                            this.context.getAgentRequestBean().isOnline()));
                    List<KnowHowResponse> currentKnowHowResponses = clientFactory.getClient(ClientType.KNOW_HOW).sendRequest(requestBody);
                    return currentKnowHowResponses;
                }, ConversationThreadPoolManager.AGENT_KNOWLEDGE_QUERY.getConversationTreadPool().getExecutor()))
                .collect(Collectors.toList());

        // Futures are joined in input order, so merged responses stay grouped by query. join
        // throws a CompletionException if any request failed, and that exception propagates out of
        // doTask.
        return futures.stream().map(CompletableFuture::join)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @NotNull
    private List<KnowHowResponse> processKnowHowResponses(List<KnowHowResponse> knowHowResponses) {
        // Deduplication runs first, so the ten-item cap and the case matching count distinct
        // sources.
        List<KnowHowResponse> distinctedKnowHowResponses = distinctResponses(knowHowResponses);
        List<KnowHowResponse> limitedKnowHowResponses = limitAndFilterIfNeed(distinctedKnowHowResponses);
        renameKnowHowKeyWordCustomerToCompanyName(limitedKnowHowResponses);
        return limitedKnowHowResponses;
    }

    /**
     * Keeps the first response for each non-null source id, in arrival order, through the
     * LinkedHashMap. Responses without a source id are dropped.
     */
    private static List<KnowHowResponse> distinctResponses(List<KnowHowResponse> knowHowResponses) {
        return new ArrayList<>(knowHowResponses.stream()
                .filter(r -> r.getSource_id() != null)
                .collect(Collectors.toMap(
                        KnowHowResponse::getSource_id,
                        r -> r,
                        (existing, replacement) -> existing,
                        LinkedHashMap::new
                ))
                .values());
    }

    private List<KnowHowResponse> limitAndFilterIfNeed(List<KnowHowResponse> knowHowResponses) {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        // Without a current round the plan type is unknown, so every response passes with no cap.
        if (!currentRound.isPresent()) {
            return knowHowResponses;
        }

        AgentMemory.ExecutorRound executorRound = currentRound.get();
        if (!PlanType.DATA_KNOWLEDGE.equals(executorRound.getPlanType())) {
            // Plans other than DATA_KNOWLEDGE keep only the first ten responses.
            return knowHowResponses.stream().limit(10).collect(Collectors.toList());
        }

        // In DATA_KNOWLEDGE plans the first plan step's result is cast to DataQueryResult. The
        // cast throws if that step stored another result type.
        DataQueryResult dataQueryResult = (DataQueryResult) executorRound.getTaskResult(executorRound.getAllPlanSteps().get(0).getStepId());

        List<KnowHowResponse> filtered = filterKnowHowResponses(knowHowResponses, dataQueryResult);
        List<Map<String, String>> contractKnowHowResult = getContractKnowHowResult(filtered, dataQueryResult.getData());
        // The matched contract rows, serialized as a list of maps, are written back onto the first
        // step's result, so this step changes an earlier step's stored output.
        dataQueryResult.setContractKnowHowResult(ConversationMapper.writeList(contractKnowHowResult,Map.class));
        return filtered;
    }

    @NotNull
    private static List<KnowHowResponse> filterKnowHowResponses(List<KnowHowResponse> knowHowResponses, DataQueryResult dataQueryResult) {
        DataQueryResult.ResultData resultData = dataQueryResult.getData();
        List<String> fieldNames = resultData.getFieldNames();
        List<List<String>> fieldData = resultData.getFieldData();
        // Without a 案例 column nothing can be matched, so in this plan type all responses are
        // discarded.
        if (!hasCaseField(fieldNames)) {
            return Collections.emptyList();
        }
        int caseIndex = fieldNames.indexOf("案例");
        List<String> caseColumn = fieldData.get(caseIndex);
        // Walks the case column's distinct, trimmed, non-empty values. For each value it keeps the
        // first response whose source link the value contains, so the output order follows the
        // data rows.
        return caseColumn.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .map(key -> knowHowResponses.stream()
                        .filter(k -> key.contains(k.getSource_link()))
                        .findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static boolean hasCaseField(List<String> fieldNames) {
        if (CollectionUtils.isEmpty(fieldNames)) {
            return false;
        }
        return fieldNames.contains("案例");
    }

    /**
     * Builds up to ten rows, one for each data row whose case value contains a filtered response's
     * link. Each row copies every other field of that data row and then adds the case name,
     * introduction and link from the response.
     */
    private List<Map<String, String>> getContractKnowHowResult(List<KnowHowResponse> filtered, DataQueryResult.ResultData resultData) {
        List<String> fieldNames = resultData.getFieldNames();
        List<List<String>> fieldData = resultData.getFieldData();
        if (!hasCaseField(fieldNames)) {
            return new ArrayList<>();
        }
        int caseIndex = fieldNames.indexOf("案例");
        List<Map<String, String>> result = new ArrayList<>();
        // The loop length comes from the case column, and the loop stops once ten rows are built,
        // even if later rows would match.
        for (int rowIndex = 0; rowIndex < fieldData.get(caseIndex).size() && result.size() < 10; rowIndex++) {
            String caseValue = fieldData.get(caseIndex).get(rowIndex);
            if (caseValue == null || caseValue.trim().isEmpty()) {
                continue;
            }
            KnowHowResponse response = filtered.stream()
                    .filter(k -> caseValue.contains(k.getSource_link()))
                    .findFirst()
                    .orElse(null);
            if (response != null) {
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 0; i < fieldNames.size(); i++) {
                    if (i == caseIndex) continue;
                    List<String> column = fieldData.get(i);
                    // A column shorter than the case column is left out of that row rather than
                    // padded.
                    if (rowIndex < column.size()) {
                        map.put(fieldNames.get(i), column.get(rowIndex));
                    }
                }
                map.put("案例名称", response.getSource_name());
                map.put("案例简介", response.getContent());
                map.put("案例链接", response.getSource_link());
                result.add(map);
            }
        }
        return result;
    }

    /**
     * A null list gives an empty list. Each response becomes a result holding its source name,
     * link and content.
     */
    private static List<KnowHowQueryResult> convertToKnowledgeQueryResult(List<KnowHowResponse> knowHowResponses) {
        if (knowHowResponses == null) {
            return Collections.emptyList();
        }

        return knowHowResponses.stream()
                .map(response -> {
                    KnowHowQueryResult result = new KnowHowQueryResult();
                    result.setCustomerCaseName(response.getSource_name());
                    result.setCustomerCaseLink(response.getSource_link());
                    result.setCustomerCaseContent(response.getContent());
                    return result;
                })
                .collect(Collectors.toList());
    }

    private void savePlaceholderAndRealData(List<KnowHowResponse> knowHowResponses) {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            executorRound.addTaskResult(stepId, knowledgeQueryResult);

            // As in the data step, a step whose query held a placeholder publishes nothing for
            // later steps.
            if (!AgentUtil.hasPlaceholder(query)) {
                Set<String> fieldNames = new HashSet<>();
                for (KnowHowResponse knowHowResponse : knowHowResponses) {
                    // For each response, the contents of indexes whose titles are common schema
                    // names are joined with no separator. A response with no such index yields an
                    // empty string, which is still added.
                    String schemaInfo = Optional.ofNullable(knowHowResponse.getIndexes()).orElse(Collections.emptyList()).stream()
                            .filter(index -> context.getCommonSchemaNames().contains(index.getTitle()))
                            .map(KnowHowResponse.Index::getContent)
                            .filter(content -> content != null && !content.isEmpty())
                            .collect(Collectors.joining());
                    // The HashSet drops duplicate strings, but the published list then has no
                    // defined order.
                    fieldNames.add(schemaInfo);
                }
                executorRound.putPlaceholderAndRealData(executorRound.getPlanStep(stepId).getOutput(), new ArrayList<>(fieldNames));
            }
        } else {
            throw new IllegalStateException("No current round found in agent memory.");
        }
        // 向后续Task传递相关Data信息
    }



    /**
     * Memory has already been updated inside doTask by savePlaceholderAndRealData.
     */
    @Override
    public void reportToMemory() {
        // no-op for Task
    }

    @Override
    public void respond() {
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "查询完毕。");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    /**
     * 将知识库检索结果中的“客户”关键词重命名为“公司名称”，以符合当前场景的术语。
     *
     * @param knowHowQueryResultList 知识查询结果列表，包含多个 KnowHowResponse 对象。
     */
    private void renameKnowHowKeyWordCustomerToCompanyName(List<KnowHowResponse> knowHowQueryResultList) {
        // Changes the responses in place. Null responses and null index lists are skipped.
        knowHowQueryResultList.stream()
                .filter(Objects::nonNull)
                .forEach(knowHowQueryResult -> {
                    if (knowHowQueryResult.getIndexes() != null) {
                        knowHowQueryResult.getIndexes().stream()
                                .filter(keyWord -> "客户".equals(keyWord.getTitle()))
                                .forEach(keyWord -> keyWord.setTitle("公司名称"));
                    }
                });
    }
}
