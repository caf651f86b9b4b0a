/*
 * Turns a user query into a plan of named steps, records that plan in agent memory, reports
 * progress to the client and queues the follow-up tasks. beforeTask cleans the query and sends a
 * running status. doTask passes the query, the context's functions in planner form and the
 * requirements to AgentPlanner, then parses the reply into step beans that assembleSteps gives ids
 * and function bindings. The resulting planGenerateResult is shared state that reportToMemory,
 * respond and complete all read, so doTask must run before any of them. complete enqueues one
 * query task per named step, followed by a single report task.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.AgentPlanner;
import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunction;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunctionService;
import com.solberix.plugin.conversation.session.agent.funcitons.PlannerFunction;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.memory.impl.FineExecutorRound;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.factory.AgentTaskFactory;
import com.solberix.plugin.conversation.session.agent.task.result.PlanGenerateResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds the query, which beforeTask rewrites, and the plan result, which doTask fills in.
 */
public class PlanGenerateTask extends AbstractAgentTask<PlanGenerateResult> {
    private String query;
    private PlanGenerateResult planGenerateResult;

    /**
     * The services are looked up from ConversationContext once, when the task is constructed.
     */
    private final AgentFunctionService agentFunctionService = ConversationContext.getBean(AgentFunctionService.class);
    private final AgentPlanner agentPlanner = ConversationContext.getBean(AgentPlanner.class);
    private final AgentTaskFactory agentTaskFactory = ConversationContext.getBean(AgentTaskFactory.class);

    public PlanGenerateTask(AgentTaskContext context, String query) {
        super(context);
        this.query = query;
    }


    @Override
    public void beforeTask() {
        // The query field is reassigned here, so doTask, the stored result and the memory round
        // all see the prefix-stripped text.
        query = AgentUtil.removeFanruanPrefix(query);
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "正在生成查询计划");
        // Status events go to the context's SSE emitter, tagged with the chat session id.
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    @Override
    public PlanGenerateResult doTask() {
        // The planner gets the function list as its toString text, not as structured data.
        List<PlannerFunction> plannerFunctions = agentFunctionService.toPlannerFunctions(context.getAgentFunctions());
        String plannerResponse = agentPlanner.plan(query, plannerFunctions.toString(), context.getRequirements(), context.getConversationSession().getChatSessionId());
        // The planner reply is unwrapped before parsing, and readList expects it to be a JSON
        // array of step objects.
        String formatPlan = AgentUtil.cleanJsonWrapper(plannerResponse);
        List<AgentPlanStepBean> steps = ConversationMapper.readList(formatPlan, new TypeReference<List<AgentPlanStepBean>>() {
        });
        // The parsed step beans are changed in place, so the result below holds steps that already
        // carry ids and bindings.
        PlanGenerateTask.assembleSteps(steps, context.getAgentFunctions());
        // Kept in a field because reportToMemory, respond and complete read it after doTask
        // returns.
        planGenerateResult = new PlanGenerateResult(steps, query);
        return planGenerateResult;
    }

    @Override
    public void reportToMemory() {
        // The round stores the plan type derived from the steps, the steps themselves and the
        // cleaned query.
        FineExecutorRound executorRound =new FineExecutorRound();
        executorRound.setPlanType(getPlanTypeAccordingSteps(this.planGenerateResult.getSteps()));
        executorRound.setPlanStep(this.planGenerateResult.getSteps());
        executorRound.setOriginQuery(query);
        AgentMemory agentMemory= context.getAgentMemory();
        // Both report tasks later look up a current round from this same agent memory.
        agentMemory.addExecutorRound(executorRound);
    }

    @Override
    public void respond() {
        List<AgentPlanStepBean> stepList = this.planGenerateResult.getSteps();
        // The status stays "running" and its name lists the planned steps.
        String stepNames = joinStepNames(stepList);
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", String.format("生成查询计划完成，步骤如下：%s", stepNames));
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    /**
     * Returns an empty string for a null or empty list and skips unnamed steps. For example, names
     * A, null and B give "A->B".
     */
    private static String joinStepNames(List<AgentPlanStepBean> stepList) {
        if (stepList == null || stepList.isEmpty()) {
            return "";
        }
        return stepList.stream()
                .map(AgentPlanStepBean::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.joining("->"));
    }

    @Override
    public void complete(Queue<AgentTask<?>> taskQueue) {
        // Only named steps become query tasks, and they are queued in plan order.
        for (AgentPlanStepBean step : this.planGenerateResult.getSteps()) {
            if (step.getName() != null) {
                AbstractAgentTask<?> task = agentTaskFactory.buildQueryTask(context, step);
                taskQueue.add(task);
            }
        }
        // The report task is always appended last, even when no step had a name.
        taskQueue.add(agentTaskFactory.buildReportTask(context));
    }

    /**
     * Uses only the step count and the suffix of the first step's name. Anything unmatched,
     * including a null or empty list or an unnamed first step, falls back to KNOWLEDGE. For
     * example, two steps whose first name ends in "数据库" give DATA_KNOWLEDGE.
     */
    private static PlanType getPlanTypeAccordingSteps(List<AgentPlanStepBean> steps) {
        if (steps == null || steps.isEmpty() || steps.get(0).getName() == null) {
            return PlanType.KNOWLEDGE;
        }
        // Because only counts of 1, 2 and 4 are tested, a plan of three steps, or more than four,
        // always falls through to KNOWLEDGE whatever its names are.
        if (steps.size() == 4 && steps.get(0).getName().endsWith("联网查询")) {
            return PlanType.ONLINE_KNOWLEDGE_DATA_DATA;
        } else if (steps.size() == 1 && steps.get(0).getName().endsWith("知识库")) {
            return PlanType.KNOWLEDGE;
        } else if (steps.size() == 1 && steps.get(0).getName().endsWith("数据库")) {
            return PlanType.DATA;
        } else if (steps.size() == 2 && steps.get(0).getName().endsWith("知识库")) {
            return PlanType.KNOWLEDGE_DATA;
        } else if (steps.size() == 2 && steps.get(0).getName().endsWith("数据库")) {
            return PlanType.DATA_KNOWLEDGE;
        } else {
            return PlanType.KNOWLEDGE;
        }

    }

    // 为每个步骤生成 id，并按名称匹配对应的函数配置
    private static  void assembleSteps(List<AgentPlanStepBean> steps, List<AgentFunction> agentFunctions ) {
        // Every step gets a fresh random id, whether or not a function matches it.
        for (AgentPlanStepBean step : steps) {
            step.setStepId(UUID.randomUUID().toString());
            for (AgentFunction functionConfig : agentFunctions) {
                // Matching is exact string equality on the name. The break makes the first
                // function with that name win, and steps with no match keep whatever subjectId and
                // task type the parse gave them.
                if (step.getName() != null && step.getName().equals(functionConfig.getName())) {
                    step.setSubjectId(functionConfig.getId());
                    step.setAgentTaskType(functionConfig.getAgentTaskType());
                    break;
                }
            }
        }
    }

}
