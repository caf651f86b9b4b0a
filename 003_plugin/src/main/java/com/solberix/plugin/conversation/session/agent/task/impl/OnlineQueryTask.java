/*
 * Runs one online-search step of a plan. It announces the step as running on the SSE stream, then
 * sends the query with a fixed instruction appended through an external client. The returned text
 * is stored in the current executor round under the step id, and a completion status event
 * follows. The single result object is filled only by doTask, so reportToMemory records whatever
 * doTask last set; run before it, the stored result has no text.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.client.factory.ClientFactory;
import com.solberix.plugin.conversation.session.agent.client.type.ClientType;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.OnlineQueryResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class OnlineQueryTask extends AbstractAgentTask<OnlineQueryResult> {

    private final String query;
    private final String stepId;
    /**
     * One instance per task: doTask fills and returns this same object, and reportToMemory stores
     * it.
     */
    private final OnlineQueryResult result = new OnlineQueryResult();
    private final ClientFactory clientFactory = ConversationContext.getBean(ClientFactory.class);

    public OnlineQueryTask(AgentTaskContext context, String query, String stepId) {
        super(context);
        this.query = query;
        this.stepId = stepId;
    }

    @Override
    public void beforeTask() {
        // With no current round, no status event is sent and the task carries on. reportToMemory,
        // by contrast, throws in that case.
        context.getAgentMemory().getCurrentRound().ifPresent(round -> {
            // The step id must match a step in the current round's plan, because getName is called
            // directly on the lookup result.
            String stepName = round.getPlanStep(stepId).getName();
            Map<String, String> flowNodeData = new HashMap<>();
            flowNodeData.put("status", "running");
            flowNodeData.put("name", String.format("正在进行%s。", stepName));
            sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
        });
    }

    @Override
    public OnlineQueryResult doTask() {
        String onlineQuery = updateQuery(query);
        // The client's response is cast to String, so any other return type fails here with a
        // ClassCastException.
        String onlineQueryResult = (String) clientFactory.getClient(ClientType.COZE).sendRequest(onlineQuery);
        result.setOnlineQueryResult(onlineQueryResult);
        return result;
    }

    @Override
    public void reportToMemory() {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            // Keyed by stepId, so the report task can gather every step's result from the round
            // through getAllTaskResults.
            executorRound.addTaskResult(stepId, result);
        } else {
            throw new IllegalStateException("No current round found in agent memory.");
        }
    }

    @Override
    public void respond() {
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "查询完毕。");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    // Appends a fixed instruction describing which company details the online search should return.
    private static String updateQuery(String query) {
        String prompt = "具体是一下两点：1. 企业成立于什么时间，总部在哪里，重点领导人有谁，年营收多少，企业性质是国企还是民营，是否属于专精特新企业，主营业务是什么？2. 展开客户所在行业的产业链，说明该企业在产业链中的位置";
        // For example, a query "X" becomes "X : " followed by the fixed instruction text.
        return String.format("%s : %s",
                query, prompt);
    }
}
