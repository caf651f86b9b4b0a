package com.solberix.plugin.conversation.service.provider;

import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public interface AgentProvider {

    /**
     * The factory lowercases this name to use as its lookup key. A null or empty name leaves the
     * provider unregistered.
     */
    String getProviderName();

    Object buildRequestBody(AgentConfigItem agentConfigItem, String question, String conversationId, String token);

    String getDefaultApiUrl();

    boolean validateConfig(AgentConfigItem agentConfigItem, Consumer<String> sseMessageNoName);

    void processStreamResponse(SseEmitter emitter, BufferedReader reader, long startTime,
                               String providerAlias, String agentId) throws IOException;

    void collectMessagesForTest(BufferedReader reader, StringBuilder messageBuffer,
                                long startTime, long timeoutMs, CountDownLatch latch) throws IOException;
}
