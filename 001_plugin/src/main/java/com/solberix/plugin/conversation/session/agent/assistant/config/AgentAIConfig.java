package com.solberix.plugin.conversation.session.agent.assistant.config;

import com.solberix.plugin.assistant.general.llm.LLM;
import com.solberix.plugin.conversation.context.AutoBind;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.StreamingChatLanguageModel;

/**
 * The models and switches the agent's planner, report and suggestion assistants use. The models
 * come from the AI model configuration (LLM), read again on every call so a saved change applies
 * to the next run.
 */
@AutoBind
public class AgentAIConfig {

    /**
     * Appended to a user message to ask the model to think before answering.
     */
    private static final String THINK = "/think";

    /**
     * Appended to a user message to ask the model to answer without thinking.
     */
    private static final String NO_THINK = "/no_think";

    public ChatLanguageModel getChatModel() {
        return LLM.getLLM();
    }

    public StreamingChatLanguageModel getStreamChatModel() {
        return LLM.getStreamingLLM();
    }

    /**
     * The planner's model; the configuration holds one chat model, so it is the same as
     * getChatModel.
     */
    public ChatLanguageModel getChatV3LanguageModel() {
        return LLM.getLLM();
    }

    public String getThink() {
        return THINK;
    }

    public String getNoThink() {
        return NO_THINK;
    }
}
