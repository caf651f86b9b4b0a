/*
 * Carries the steps generated for a query as an agent task result. getData exposes the step list,
 * and getType reports null because plan generation is not a query task.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * 计划生成的结果：为问句生成的执行步骤
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PlanGenerateResult implements AgentTaskResult<List<AgentPlanStepBean>> {
    /**
     * Starts as an empty list when the no-arg constructor is used, so getData is non-null unless
     * null is set or passed in.
     */
    private List<AgentPlanStepBean> steps = new ArrayList<>();
    private String query;

    @Override
    public List<AgentPlanStepBean> getData() {
        // Returns the held list itself, not a copy, so callers that change it change this result.
        return steps;
    }

    /**
     * 计划生成不是查询任务，没有对应的任务类型
     */
    @Override
    public AgentTaskType getType() {
        return null;
    }
}
