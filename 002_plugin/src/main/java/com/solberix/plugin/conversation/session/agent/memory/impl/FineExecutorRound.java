/*
 * Holds the state of one executor round: the original query, the plan type, the ordered plan
 * steps, one task result per step id, and a table from placeholders to lists of real data. Steps
 * are found by a linear scan on step id. Results keep the order in which their step ids were first
 * added, and that order decides both getAllTaskResults and which knowledge query result is
 * returned.
 */
package com.solberix.plugin.conversation.session.agent.memory.impl;

import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import com.solberix.plugin.conversation.session.agent.task.result.KnowledgeQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

public class FineExecutorRound implements AgentMemory.ExecutorRound {

    private String originQuery;

    private PlanType planType;

    private final List<AgentPlanStepBean> stepList = new ArrayList<>();

    /**
     * A LinkedHashMap keeps first-insertion order; putting a new result for an existing step id
     * replaces the value without moving its position.
     */
    private final Map<String, AgentTaskResult<?>> resultMap = new LinkedHashMap<>();

    /**
     * A later put for the same placeholder replaces the earlier list.
     */
    private final Map<String, List<String>> placeholderMap = new HashMap<>();

    @Override
    public String getOriginQuery() {
        return this.originQuery;
    }

    @Override
    public void setOriginQuery(String query) {
        this.originQuery = query;
    }

    @Override
    public AgentPlanStepBean getPlanStep(String stepId) {
        for (AgentPlanStepBean step : stepList) {
            // Returns the first matching step, so any later step with the same id is never
            // reached; null means no match.
            if (step.getStepId().equals(stepId)) {
                return step;
            }
        }
        return null;
    }

    @Override
    public void putPlaceholderAndRealData(String placeholder, List<String> realData) {
        placeholderMap.put(placeholder, realData);
    }

    @Override
    public List<String> getRealDataByPlaceholder(String placeholder) {
        // Returns null for a placeholder that was never stored.
        return placeholderMap.get(placeholder);
    }

    @Override
    public void setPlanType(PlanType planType) {
        this.planType = planType;
    }

    @Override
    public PlanType getPlanType() {
        return this.planType;
    }

    @Override
    public int findStepIndexById(String stepId) {
        // The argument's equals is called, so stepId must be non-null; for steps with ids a, b, c,
        // looking up b gives 1 and looking up x gives -1.
        return IntStream.range(0, stepList.size())
                .filter(i -> stepId.equals(stepList.get(i).getStepId()))
                .findFirst()
                .orElse(-1); // 未找到
    }

    @Override
    public List<AgentPlanStepBean> getAllPlanSteps() {
        // Returns the live list, so a caller's changes alter this round's plan.
        return stepList;
    }

    @Override
    public void setPlanStep(List<AgentPlanStepBean> planStep) {
        // Appends instead of replacing: setting 2 steps and then 3 steps leaves 5.
        stepList.addAll(planStep);
    }

    @Override
    public void addTaskResult(String stepId, AgentTaskResult<?> taskResult) {
        resultMap.put(stepId, taskResult);
    }

    @Override
    public AgentTaskResult<?> getTaskResult(String stepId) {
        return resultMap.get(stepId);
    }

    @Override
    public List<AgentTaskResult<?>> getAllTaskResults() {
        // A copy in insertion order; changing it leaves the stored results untouched.
        return new ArrayList<>(resultMap.values());
    }

    @Override
    public Optional<KnowledgeQueryResult> getKnowledgeQueryTaskResult() {
        // Scans in insertion order and returns the earliest result that is a KnowledgeQueryResult.
        for (Map.Entry<String, AgentTaskResult<?>> entry : resultMap.entrySet()) {
            AgentTaskResult<?> taskResult = entry.getValue();
            if (taskResult instanceof KnowledgeQueryResult) {
                return Optional.of((KnowledgeQueryResult) taskResult);
            }
        }
        return Optional.empty();
    }

}
