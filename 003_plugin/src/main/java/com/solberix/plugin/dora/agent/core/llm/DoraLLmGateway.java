/*
 * Declares a deprecated contract for sending DoraLlmMessage lists to a model described by
 * LLMClientConfig on behalf of a UserAuthority. A call can be blocking, can offer tool
 * definitions, or can stream.
 */
package com.solberix.plugin.dora.agent.core.llm;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;

import java.util.List;
import java.util.function.Consumer;

@Deprecated
public interface DoraLLmGateway {
    DoraLLMInvokeResult chat(List<DoraLlmMessage> messages, LLMClientConfig config, UserAuthority authority);

    DoraLLMInvokeResult chatWithTools(List<DoraLlmMessage> messages, List<DoraLlmTool> tools, LLMClientConfig config, UserAuthority authority);

    /**
     * The two chatStream overloads differ only in their sink: an SseEmitter or a langchain4j
     * StreamingResponseHandler.
     */
    void chatStream(List<DoraLlmMessage> messages, LLMClientConfig config, UserAuthority authority, SseEmitter emitter);

    void chatStream(List<DoraLlmMessage> messages, LLMClientConfig config, UserAuthority authority, StreamingResponseHandler<AiMessage> handler);

    /**
     * This passes streamed text to onToken and also returns a DoraLLMInvokeResult, which can carry
     * tool calls and token counts.
     */
    DoraLLMInvokeResult chatWithToolsStream(List<DoraLlmMessage> messages, List<DoraLlmTool> tools, LLMClientConfig config, UserAuthority authority, java.util.function.Consumer<String> onToken);
}
