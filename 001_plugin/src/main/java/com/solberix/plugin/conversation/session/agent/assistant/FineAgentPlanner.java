/*
 * Implements AgentPlanner by passing each call to a langchain4j proxy that uses the configured V3
 * chat model and keeps a 10-message memory window.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.agent.assistant.config.AgentAIConfig;

import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.service.AiServices;

@AutoBind
public class FineAgentPlanner implements AgentPlanner {
    /**
     * Declared before plannerAssistant because the builder below reads it during field
     * initialization.
     */
    private final AgentAIConfig agentAIConfig = ConversationContext.getBean(AgentAIConfig.class);
    /**
     * Each memory id gets its own window of the last 10 messages.
     */
    private final AgentPlanner plannerAssistant = AiServices.builder(AgentPlanner.class)
            .chatLanguageModel(agentAIConfig.getChatV3LanguageModel())
            .chatMemoryProvider(memoryId ->
                    MessageWindowChatMemory.withMaxMessages(10))
            .build();

    @Override
    public String plan(String userQuestion, String schema, String requirements, String memoryId) {
        return plannerAssistant.plan(userQuestion, schema, requirements, memoryId);
    }

}
