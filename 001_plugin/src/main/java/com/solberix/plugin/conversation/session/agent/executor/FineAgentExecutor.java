/*
 * Runs one agent request as a queue of tasks. The queue is seeded with a plan task built from the
 * user's message, then drained. Each task goes through a fixed sequence of lifecycle calls, and
 * its complete call gets the queue, so it can add follow-up tasks. The constructor gathers the
 * memory, SSE emitter, authority, session, functions, shared schema field names, requirements and
 * request into one AgentTaskContext, which the factory gets for the plan task. For non-streaming
 * requests a closing event is sent once the queue is empty.
 */
package com.solberix.plugin.conversation.session.agent.executor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunction;
import com.solberix.plugin.conversation.session.agent.funcitons.AgentFunctionService;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.solberix.plugin.conversation.session.agent.task.AgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.factory.AgentTaskFactory;
import com.solberix.plugin.conversation.session.agent.task.impl.PlanGenerateTask;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FineAgentExecutor implements AgentExecutor {

    /**
     * Tasks get this queue in complete and may add to it, so the scheduling loop runs until no
     * task is left.
     */
    private final Queue<AgentTask<?>> taskQueue = new ConcurrentLinkedQueue<>();

    private final String query;

    private final AgentTaskContext agentTaskContext;

    private final AgentTaskFactory agentTaskFactory = ConversationContext.getBean(AgentTaskFactory.class);

    public FineAgentExecutor(AgentRequestBean agentRequestBean, UserAuthority userAuthority, ConversationSession conversationSession, SseEmitter sseEmitter, AgentMemory agentMemory, List<AgentFunction> agentFunctions, String requirements) {
        this.query = agentRequestBean.getMessage().getContent();
        AgentFunctionService agentFunctionService = ConversationContext.getBean(AgentFunctionService.class);
        // These are the field names found in the schema of every given function, computed as an
        // intersection by the service.
        List<String> commonSchemaNames = agentFunctionService.getCommonSchemaNames(agentFunctions);
        this.agentTaskContext = new AgentTaskContext(agentMemory, sseEmitter, userAuthority, conversationSession, agentFunctions, commonSchemaNames, requirements,agentRequestBean);
    }

    @Override
    public void execute() {
        PlanGenerateTask planGenerateTask = agentTaskFactory.buildPlanTask(agentTaskContext, query);
        taskQueue.add(planGenerateTask);
        schedule();
        // Streaming requests get no closing event here; only non-streaming ones are told that the
        // whole queue has finished.
        if(!agentTaskContext.getAgentRequestBean().isStream()){
            try {
                agentTaskContext.getSseEmitter().send(SseEmitter.event()
                        .data("Task complete")
                        .id(UUID.randomUUID().toString()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Conversation agent respond error", e);
                // A failed send is logged and then rethrown unchecked, so execute fails instead of
                // returning normally.
                throw new RuntimeException(e);
            }
        }
    }

    private void schedule() {
        while (!taskQueue.isEmpty()) {
            // The isEmpty check and poll are separate calls, so the null check guards against poll
            // finding the queue already drained.
            AgentTask<?> agentTask = taskQueue.poll();
            if (agentTask != null) {
                // Every task runs these five calls in this order. Memory is reported before
                // responding, and complete runs last, after the task's own work is done.
                agentTask.beforeTask();
                agentTask.doTask();
                agentTask.reportToMemory();
                agentTask.respond();
                agentTask.complete(taskQueue);
            }
        }
    }
}
