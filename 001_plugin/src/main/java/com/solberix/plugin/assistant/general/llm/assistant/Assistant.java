/*
 * langchain4j AiServices contract for a plain chat model, exposing a connection check plus
 * blocking and streaming asks.
 */
package com.solberix.plugin.assistant.general.llm.assistant;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

public interface Assistant {

    /**
     * The system prompt tells the model to answer true whatever it receives, so a parsed true
     * means the endpoint replied.
     */
    @SystemMessage("无论收到任何消息，请输出true")
    @UserMessage("{{input}}")
    boolean testConnect(@V("input") String input);

    /**
     * With no annotations, langchain4j sends the single String argument as the user message.
     */
    AiMessage ask(String input);

    TokenStream askStreaming(String input);

}
