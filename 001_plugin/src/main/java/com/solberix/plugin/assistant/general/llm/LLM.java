/*
 * Builds OpenAI-compatible langchain4j chat models, one blocking and one streaming, from the LLM
 * settings that the registered LLMConfService returns. Both methods read the settings afresh on
 * each call and build a new model, so a settings change affects the next model built.
 */
package com.solberix.plugin.assistant.general.llm;

import com.solberix.plugin.assistant.config.LLMConfBean;
import com.solberix.plugin.assistant.general.exception.LLMConfNotExitException;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.LLMConfService;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.StreamingChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

public class LLM {

    /**
     * Looks up the service through ConversationContext on every call rather than caching it, so
     * the latest stored base URL, key and model name are used; a null settings bean becomes
     * LLMConfNotExitException before any builder runs.
     */
    public static StreamingChatLanguageModel getStreamingLLM() {
        LLMConfBean bean = ConversationContext.getBean(LLMConfService.class).getLLMConf();
        if (bean == null) {
            throw new LLMConfNotExitException();
        }
        // Temperature is fixed at 1.0 here and in getLLM, so callers cannot tune it; only baseUrl,
        // apiKey and modelName come from the stored settings.
        return OpenAiStreamingChatModel.builder()
                .baseUrl(bean.getBaseUrl())
                .apiKey(bean.getApiKey())
                .modelName(bean.getModel())
                .temperature(1.0).build();
    }

    public static ChatLanguageModel getLLM() {
        LLMConfBean bean = ConversationContext.getBean(LLMConfService.class).getLLMConf();
        if (bean == null) {
            throw new LLMConfNotExitException();
        }
        return OpenAiChatModel.builder()
                .baseUrl(bean.getBaseUrl())
                .apiKey(bean.getApiKey())
                .modelName(bean.getModel())
                .temperature(1.0).build();
    }
}
