/*
 * Describes an agent's memory for one query as a list of executor rounds. Each round holds an
 * origin query, plan steps, task results by step id, placeholder-to-data mappings and a plan type.
 */
package com.solberix.plugin.conversation.session.agent.memory;

import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import com.solberix.plugin.conversation.session.agent.task.result.KnowledgeQueryResult;

import java.util.List;
import java.util.Optional;

/**
 * agent记忆
 */
public interface AgentMemory {
    /**
     * 获取查询ID
     */
    String getQueryId();

    /**
     * 获取所有回合
     */
    List<ExecutorRound> getExecutorRounds();

    /**
     * 添加回合
     */
    void addExecutorRound(ExecutorRound round);


    /**
     * Returns an Optional, so callers must handle the case where no current round is present.
     */
    Optional<ExecutorRound> getCurrentRound();

    /**
     * One round of planning and execution within the query.
     */
    interface ExecutorRound {
        String getOriginQuery();


        void setOriginQuery(String originQuery);

        /**
         * 获取所有计划步骤
         */
        List<AgentPlanStepBean> getAllPlanSteps();

        /**
         * 设置计划步骤
         */
        void setPlanStep(List<AgentPlanStepBean> planSteps);

        AgentPlanStepBean getPlanStep(String stepId);

        /**
         * 获取任务运行结果
         */
        AgentTaskResult<?> getTaskResult(String stepId);

        /**
         * 添加任务运行结果
         */
        void addTaskResult(String stepId, AgentTaskResult<?> taskResult);

        /**
         * 获取所有任务结果
         */
        List<AgentTaskResult<?>> getAllTaskResults();

        /**
         * Returns an Optional, so callers must handle a round that holds no knowledge query
         * result.
         */
        Optional<KnowledgeQueryResult> getKnowledgeQueryTaskResult();

        /**
         * Pairs a placeholder string with a list of real values, which getRealDataByPlaceholder
         * reads back.
         */
        void putPlaceholderAndRealData(String placeholder, List<String> realData);

        List<String> getRealDataByPlaceholder(String placeholder);


        void setPlanType(PlanType planType);

        PlanType getPlanType();

        int findStepIndexById(String id);


    }

}
