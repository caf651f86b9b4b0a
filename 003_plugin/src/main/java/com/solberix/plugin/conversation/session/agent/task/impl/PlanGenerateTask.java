/*
 * Turns the user query into an ordered plan. The planner assistant is asked for JSON steps, given
 * the available functions, and the plan's shape is classified into a PlanType. Each step gets a
 * fresh id and is bound to the function of the same name, taking that function's id and an
 * adjusted task type. reportToMemory opens a new executor round holding the plan, and complete
 * enqueues one query task per named step followed by one report task. planType and
 * planGenerateResult are set only in doTask, so reportToMemory, respond and complete need doTask
 * to have run first.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.AgentPlanner;
import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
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
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.stream.Collectors;

public class PlanGenerateTask extends AbstractAgentTask<PlanGenerateResult> {

    /**
     * Mutable because beforeTask rewrites it. The stripped text is what the planner receives and
     * what the round records as the origin query.
     */
    private String query;
    private PlanGenerateResult planGenerateResult;
    private PlanType planType;
    private final AgentFunctionService agentFunctionService = ConversationContext.getBean(AgentFunctionService.class);
    private final AgentPlanner agentPlanner = ConversationContext.getBean(AgentPlanner.class);
    private final AgentTaskFactory agentTaskFactory = ConversationContext.getBean(AgentTaskFactory.class);

    public PlanGenerateTask(AgentTaskContext context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    public void beforeTask() {
        // Must happen before doTask, since getAgentPlanStepBeans sends this.query to the planner.
        this.query = AgentUtil.removeFanruanPrefix(query);
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "正在生成查询计划");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    @Override
    public PlanGenerateResult doTask() {
        List<AgentPlanStepBean> steps = getAgentPlanStepBeans();
        planType = getPlanTypeAccordingSteps(steps);
        assembleSteps(steps, context.getAgentFunctions());
        planGenerateResult = new PlanGenerateResult(steps, query);
        return planGenerateResult;
    }

    private List<AgentPlanStepBean> getAgentPlanStepBeans() {
        List<PlannerFunction> plannerFunctions = agentFunctionService.toPlannerFunctions(context.getAgentFunctions());
        // The functions reach the planner as the toString form of the PlannerFunction list.
        String plannerResponse = agentPlanner.plan(query, plannerFunctions.toString(), context.getRequirements(), context.getConversationSession().getChatSessionId());
        // The raw response is cleaned before being read as a JSON array of AgentPlanStepBean.
        String formatPlan = AgentUtil.cleanJsonWrapper(plannerResponse);
        FineLoggerFactory.getLogger().info("[PlanGenerateTask] generate plan: {}", formatPlan);
        return ConversationMapper.readList(formatPlan, new TypeReference<List<AgentPlanStepBean>>() {
        });
    }

    // Infers the plan type from the number of steps and the name of the first step; defaults to KNOWLEDGE.
    private static PlanType getPlanTypeAccordingSteps(List<AgentPlanStepBean> steps) {
        // Only the step count and the suffix of the first step's name decide the type. A null or
        // empty list, or a first step without a name, yields KNOWLEDGE.
        if (steps == null || steps.isEmpty() || steps.get(0).getName() == null) {
            return PlanType.KNOWLEDGE;
        }
        // Four steps with a first name ending in "联网查询" give ONLINE_KNOWLEDGE_DATA_DATA, and two
        // steps whose first ends in "数据库" give DATA_KNOWLEDGE. Three steps with any names fall
        // through to KNOWLEDGE.
        if (steps.size() == 4 && steps.get(0).getName().endsWith("联网查询")) {
            return PlanType.ONLINE_KNOWLEDGE_DATA_DATA;
        }
        if (steps.size() == 1 && steps.get(0).getName().endsWith("知识库")) {
            return PlanType.KNOWLEDGE;
        }
        if (steps.size() == 1 && steps.get(0).getName().endsWith("数据库")) {
            return PlanType.DATA;
        }
        if (steps.size() == 2 && steps.get(0).getName().endsWith("知识库")) {
            return PlanType.KNOWLEDGE_DATA;
        }
        if (steps.size() == 2 && steps.get(0).getName().endsWith("数据库")) {
            return PlanType.DATA_KNOWLEDGE;
        }
        return PlanType.KNOWLEDGE;
    }

    private void assembleSteps(List<AgentPlanStepBean> steps, List<AgentFunction> agentFunctions) {
        for (AgentPlanStepBean step : steps) {
            // Every step gets a new random id, matched or not. Query tasks later store their
            // results under this id.
            step.setStepId(UUID.randomUUID().toString());
            for (AgentFunction functionConfig : agentFunctions) {
                // Matching uses exact name equality, and the first matching function wins. This
                // loop leaves a step with no match without a subject id or task type.
                if (step.getName() != null && step.getName().equals(functionConfig.getName())) {
                    step.setSubjectId(functionConfig.getId());
                    AgentTaskType agentTaskType = functionConfig.getAgentTaskType();
                    // updateAgentTaskType reads planType, so doTask must classify the plan before
                    // calling assembleSteps. In the other order, a DataQuery step would hit a null
                    // planType.
                    step.setAgentTaskType(updateAgentTaskType(agentTaskType));
                    break;
                }
            }
        }
    }

    private AgentTaskType updateAgentTaskType(AgentTaskType agentTaskType) {
        // Only DataQuery is remapped. DATA_KNOWLEDGE gives ContractDataQuery, and
        // ONLINE_KNOWLEDGE_DATA_DATA or KNOWLEDGE_DATA give ContractOpportunityDataQueryTask.
        // KNOWLEDGE and DATA keep DataQuery. For example, a two-step plan starting with a "知识库"
        // step is KNOWLEDGE_DATA, so its DataQuery step becomes ContractOpportunityDataQueryTask.
        if (agentTaskType.equals(AgentTaskType.DataQuery)) {
            if (planType.equals(PlanType.DATA_KNOWLEDGE)) {
                return AgentTaskType.ContractDataQuery;
            }
            if (planType.equals(PlanType.ONLINE_KNOWLEDGE_DATA_DATA) || planType.equals(PlanType.KNOWLEDGE_DATA)) {
                return AgentTaskType.ContractOpportunityDataQueryTask;
            }
        }
        return agentTaskType;
    }

    @Override
    public void reportToMemory() {
        // A new round is built for each plan. ReportGenerateTask reads the plan type, the steps'
        // results and the origin query from the current round, so this round must carry them.
        FineExecutorRound executorRound = new FineExecutorRound();
        executorRound.setPlanType(planType);
        executorRound.setPlanStep(planGenerateResult.getSteps());
        executorRound.setOriginQuery(query);
        AgentMemory agentMemory = context.getAgentMemory();
        agentMemory.addExecutorRound(executorRound);
    }

    @Override
    public void respond() {
        List<AgentPlanStepBean> stepList = planGenerateResult.getSteps();
        // For example, steps named A, B and C give "A->B->C". Null names are skipped, and an empty
        // or null list gives an empty string.
        String stepNames = joinStepNames(stepList);
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", String.format("生成查询计划完成，步骤如下：%s", stepNames));
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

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
        for (AgentPlanStepBean step : planGenerateResult.getSteps()) {
            // A step without a name gets no task, though it stays in the plan with its id.
            if (step.getName() != null) {
                AbstractAgentTask<?> task = agentTaskFactory.buildQueryTask(context, step);
                taskQueue.add(task);
            }
        }
        // The report task is always added last, even when no query task was queued, so it runs
        // after every query task taken from this queue.
        taskQueue.add(agentTaskFactory.buildReportTask(context));
    }

}
