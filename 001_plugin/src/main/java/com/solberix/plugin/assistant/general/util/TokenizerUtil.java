/*
 * Estimates a string's token count with the shared LLM, which must be an OpenAiChatModel,
 * otherwise the cast fails.
 */
package com.solberix.plugin.assistant.general.util;

import com.solberix.plugin.assistant.general.llm.LLM;

import dev.langchain4j.model.openai.OpenAiChatModel;

public class TokenizerUtil {
    public static int calculateTokens(String input) {
        OpenAiChatModel openAiChatModel = (OpenAiChatModel) LLM.getLLM();
        return openAiChatModel.estimateTokenCount(input);
    }
}
