/*
 * Produces a complete, non-streamed report from the current round in agent memory and sends it to
 * the client as one SSE event. doTask groups the round's task results, builds a
 * ReportGenerateAssistant over the chat model, picks a generator by the round's plan type and
 * keeps the generated text in reportResult. respond then wraps that text in an AgentResponseBean,
 * so doTask must run before respond. When memory has no current round, doTask throws
 * IllegalStateException instead.
 */
package com.solberix.plugin.conversation.session.agent.task.impl;

import com.solberix.plugin.conversation.agent.response.AgentResponseBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.BaseReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.ReportGenerateAssistant;
import com.solberix.plugin.conversation.session.agent.assistant.config.AgentAIConfig;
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

/**
 * @description: 生成报告任务
 */
public class ReportGenerateTask extends AbstractAgentTask<ReportGenerateResult> {

    /**
     * The constructor fixes this at true, and it selects which think setting from AgentAIConfig is
     * passed to the model.
     */
    private final boolean thinkOption;
    private String reportResult;
    private final AgentAIConfig agentAIConfig = ConversationContext.getBean(AgentAIConfig.class);

    public ReportGenerateTask(AgentTaskContext context) {
        super(context);
        this.thinkOption = true;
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
            // The grouped data and knowledge results are handed to the generator as their toString
            // text.
            QueryResultGroup queryResultGroup = AgentUtil.getQueryResultGroup(executorRound.getAllTaskResults());
            ReportGenerateAssistant assistant = AiServices.create(ReportGenerateAssistant.class, agentAIConfig.getChatModel());
            BaseReportGenerateAssistant.ReportGenerator<String> generator = BaseReportGenerateAssistant.getReportGenerator(assistant, executorRound.getPlanType());
            // The text is kept in a field because respond sends it later.
            this.reportResult = generator.generate(executorRound.getOriginQuery(),
                    queryResultGroup.getDataQueryResultList().toString(),
                    queryResultGroup.getKnowledgeQueryResultList().toString(),
                    thinkOption ? agentAIConfig.getThink() : agentAIConfig.getNoThink());
            // The returned result carries no content.
            return new ReportGenerateResult();
        }
        throw new IllegalStateException("No executorRound found in agent memory.");
    }

    /**
     * Nothing is recorded, so the round written by the plan task is left unchanged.
     */
    @Override
    public void reportToMemory() {

    }

    @Override
    public void respond() {
        AgentResponseBean responseBean = new AgentResponseBean();
        AgentResponseBean.Report report = new AgentResponseBean.Report();
        report.setTitle("生成报告");
        report.setReport(reportResult);
        responseBean.setReport(report);
        try {
            // Each send carries a random event id. An IOException is logged and rethrown
            // unchecked, so the failure propagates to the caller.
            context.getSseEmitter().send(SseEmitter.event().data(responseBean).id(UUID.randomUUID().toString()));
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Conversation agent respond error", e);
            throw new RuntimeException(e);
        }

    }
}
