/*
 * Produces the final report. It reads all step results and the plan type from the current executor
 * round and splits them into data and knowledge result lists. A chat-model-backed assistant,
 * chosen by plan type, writes the report from those lists and the origin query. The text is kept
 * in reportResult until respond streams it as one SSE event, so respond sends a null report if
 * doTask has not run. Nothing is written back to memory.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.agent.response.AgentResponseBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.BaseReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.ReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.config.AgentAIConfig;
import com.solberix.plugin.conversation.session.agent.bean.PlanType;
import com.solberix.plugin.conversation.session.agent.bean.QueryResultGroup;
import com.solberix.plugin.conversation.session.agent.memory.AgentMemory;
import com.solberix.plugin.conversation.session.agent.task.AbstractAgentTask;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskContext;
import com.solberix.plugin.conversation.session.agent.task.result.ReportGenerateResult;
import com.solberix.plugin.conversation.session.agent.utils.AgentUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.service.AiServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class ReportGenerateTask extends AbstractAgentTask<ReportGenerateResult> {

    /**
     * Set to true in the only constructor, so generate always receives agentAIConfig.getThink()
     * and never getNoThink().
     */
    private final boolean thinkOption;
    private String reportResult;
    private final AgentAIConfig agentAIConfig = ConversationContext.getBean(AgentAIConfig.class);


    public ReportGenerateTask(AgentTaskContext context) {
        super(context);
        thinkOption = true;
    }

    @Override
    public void beforeTask() {
        Map<String, String> flowNodeData = new HashMap<>();
        flowNodeData.put("status", "running");
        flowNodeData.put("name", "正在整合信息，生成报告中...");
        sendEvent(context.getSseEmitter(), context.getConversationSession().getChatSessionId(), "flowNodeStatus", flowNodeData);
    }

    @Override
    public ReportGenerateResult doTask() {
        Optional<AgentMemory.ExecutorRound> currentRound = context.getAgentMemory().getCurrentRound();
        if (currentRound.isPresent()) {
            AgentMemory.ExecutorRound executorRound = currentRound.get();
            PlanType planType = executorRound.getPlanType();
            // AgentUtil decides, based on the plan type, which stored task results count as data
            // results and which as knowledge results.
            QueryResultGroup queryResultGroup = AgentUtil.getQueryResultGroup(executorRound.getAllTaskResults(), planType);
            // A new assistant proxy is built from the configured chat model on every doTask call.
            ReportGenerateAssistant assistant = AiServices.create(ReportGenerateAssistant.class, agentAIConfig.getChatModel());
            BaseReportGenerateAssistant.ReportGenerator<String> generator = BaseReportGenerateAssistant.getReportGenerator(assistant, executorRound.getPlanType());
            // The origin query is the prefix-stripped text recorded by the planning task. Both
            // result lists are passed in their toString form.
            reportResult = generator.generate(executorRound.getOriginQuery(),
                    queryResultGroup.getDataQueryResultList().toString(),
                    queryResultGroup.getKnowledgeQueryResultList().toString(),
                    thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());

            // The returned result carries nothing; the report text is held only in reportResult
            // for respond.
            return new ReportGenerateResult();
        } else {
            // Reached when no planning round exists in memory, so report generation cannot proceed
            // without one.
            throw new IllegalStateException("No executorRound found in agent memory.");
        }
    }

    @Override
    public void reportToMemory() {
    }

    @Override
    public void respond() {
        AgentResponseBean responseBean = new AgentResponseBean();
        AgentResponseBean.Report report = new AgentResponseBean.Report();
        report.setTitle("生成报告");
        report.setReport(this.reportResult);
        responseBean.setReport(report);
        try {
            // Each event gets a random id, and its data is the response bean wrapping the report
            // title and text.
            context.getSseEmitter().send(SseEmitter.event().data(responseBean).id(UUID.randomUUID().toString()));
        } catch (IOException e) {
            // The IOException is logged and then rethrown wrapped, so the caller still sees the
            // send failure.
            FineLoggerFactory.getLogger().error("Conversation agent respond error", e);
            throw new RuntimeException(e);
        }
    }

}
