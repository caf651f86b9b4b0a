package com.solberix.plugin.conversation.session.agent.task.factory;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.agent.bean.AgentPlanStepBean;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.impl.ContractDataQueryTask;
import com.solberix.plugin.conversation.session.agent.task.impl.ContractOpportunityDataQueryTask;
import com.solberix.plugin.conversation.session.agent.task.impl.DataQueryTask;
import com.solberix.plugin.conversation.session.agent.task.impl.KnowledgeQueryTask;
import com.solberix.plugin.conversation.session.agent.task.impl.OnlineQueryTask;
import com.solberix.plugin.conversation.session.agent.task.impl.PlanGenerateTask;
import com.solberix.plugin.conversation.session.agent.task.impl.ReportGenerateTask;
import com.solberix.plugin.conversation.session.agent.task.impl.StreamReportGenerateTask;

/**
 * Builds the tasks of one agent run: the plan task, one query task per plan step and the final
 * report task.
 */
@AutoBind
public class AgentTaskFactory {

    public PlanGenerateTask buildPlanTask(AgentTaskContext context, String query) {
        return new PlanGenerateTask(context, query);
    }

    /**
     * The step's task type picks the task, which runs the step's input as its query under the
     * step id. A step whose type is unset (its name matched no function) has no task.
     */
    public AbstractAgentTask<?> buildQueryTask(AgentTaskContext context, AgentPlanStepBean step) {
        if (step.getAgentTaskType() == null) {
            throw new IllegalArgumentException("No task type for plan step: " + step.getName());
        }
        String query = step.getInput();
        String stepId = step.getStepId();
        switch (step.getAgentTaskType()) {
            case DataQuery:
                return new DataQueryTask(context, query, stepId);
            case ContractDataQuery:
                return new ContractDataQueryTask(context, query, stepId);
            case ContractOpportunityDataQueryTask:
                return new ContractOpportunityDataQueryTask(context, query, stepId);
            case KnowledgeQuery:
                return new KnowledgeQueryTask(context, query, stepId);
            case OnlineQuery:
                return new OnlineQueryTask(context, query, stepId);
            default:
                throw new IllegalArgumentException("Unsupported task type for plan step: " + step.getAgentTaskType());
        }
    }

    /**
     * A streaming request gets its report streamed token by token; otherwise it is sent as one
     * event.
     */
    public AbstractAgentTask<?> buildReportTask(AgentTaskContext context) {
        if (context.getAgentRequestBean() != null && context.getAgentRequestBean().isStream()) {
            return new StreamReportGenerateTask(context);
        }
        return new ReportGenerateTask(context);
    }
}
