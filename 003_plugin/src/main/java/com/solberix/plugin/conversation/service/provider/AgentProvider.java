/*
 * Contract for one agent backend, looked up by its provider name. An implementation builds the
 * request body, supplies a default URL, checks configuration and reads the streamed reply.
 */
package com.solberix.plugin.conversation.service.provider;

import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public interface AgentProvider {

    String getProviderName();

    Object buildRequestBody(AgentConfigItem agentConfig, String message, String username, String conversationId);

    String getDefaultApiUrl();

    /**
     * Problems are reported through errorHandler. The boolean tells whether the configuration can
     * be used.
     */
    boolean validateConfig(AgentConfigItem agentConfig, Consumer<String> errorHandler);

    /**
     * Reads the backend stream from reader and relays it to the SSE emitter. Read failures
     * propagate as IOException.
     */
    void processStreamResponse(SseEmitter emitter, BufferedReader reader, long start,
                               String queryId, String provider) throws IOException;

    /**
     * Test path: collects content into contentBuilder instead of an emitter, over a window given
     * in milliseconds, with a latch for signalling.
     */
    void collectMessagesForTest(BufferedReader reader, StringBuilder contentBuilder,
                                long start, long collectDurationMs, CountDownLatch latch) throws IOException;
}
