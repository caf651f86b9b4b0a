/*
 * Forwards a chat message to a configured external agent over HTTP and relays the agent's streamed
 * reply. The reply either goes live to a browser through an SseEmitter or, for a configuration
 * test, is gathered into a string. Both public entry points pick an AgentProvider by the item's
 * provider key and let it validate the item. They then share executeAgentRequest, which builds the
 * request on the caller's thread and runs the blocking POST on the copilot thread pool. The open
 * response goes to a consumer that wraps the body in a UTF-8 reader and lets the provider parse
 * it, while failures go to an error consumer; the streaming path ends by completing the emitter,
 * and the test path waits on a latch.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.agent.AgentConfigData;
import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationAgentService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.provider.AgentProvider;
import com.solberix.plugin.conversation.service.provider.AgentProviderFactory;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.ClientHttpResponse;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RequestCallback;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineConversationAgentService implements ConversationAgentService {

    /**
     * Socket read timeout for the streaming call: 30 * 60 * 1000 = 1,800,000 ms, so the connection
     * may sit idle up to 30 minutes between reads before the call fails.
     */
    public static final int SSE_READ_TIMEOUT = 30 * 60 * 1000;
    public static final long SSE_CONNECTED_TIMEOUT = 30 * 60 * 1000;

    /**
     * Pool on which every agent HTTP call runs, so the network call never runs on the caller's
     * thread; sendMessageStream returns right after submitting it.
     */
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.COPILOT.getConversationTreadPool();

    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    private final AgentProviderFactory agentProviderFactory = ConversationContext.getBean(AgentProviderFactory.class);

    /**
     * Resolves the agent and starts the stream. Every failure is reported by completing the
     * emitter with an error instead of throwing. Checks run in order: feature enabled, at least
     * one agent, an id matching an agent, then provider validation.
     */
    @Override
    public void sendMessageStream(String agentId, String message, String username, String conversationId, SseEmitter sseEmitter) {
        AgentConfigData agentConfigData = conversationConfigService.getAgentConfig();
        if (agentConfigData == null || !agentConfigData.isEnabled()) {
            sseEmitter.completeWithError(new RuntimeException("Agent config is not enabled"));
            return;
        }

        if (CollectionUtils.isEmpty(agentConfigData.getAgents())) {
            sseEmitter.completeWithError(new RuntimeException("No agent configured"));
            return;
        }

        AgentConfigItem agentConfig = null;
        // A null or empty agentId skips the search and leaves agentConfig null, so it ends in the
        // "Agent not found" error; if ids repeat, the first configured item wins.
        if (StringUtils.isNotEmpty(agentId)) {
            agentConfig = agentConfigData.getAgents().stream()
                    .filter(agent -> agentId.equals(agent.getId()))
                    .findFirst()
                    .orElse(null);
        }

        if (agentConfig == null) {
            sseEmitter.completeWithError(new RuntimeException("Agent not found: " + agentId));
            return;
        }

        // An item without a provider falls back to the "coze" key; the same string, lower-cased,
        // is later handed to the provider as the stream's label.
        String provider = StringUtils.isEmpty(agentConfig.getProvider()) ? "coze" : agentConfig.getProvider();
        AgentProvider agentProvider = agentProviderFactory.getProvider(provider);
        // Errors found by the provider reach the client through this callback, which completes the
        // emitter; on a false result this method just returns and leaves completion to that
        // callback.
        if (!agentProvider.validateConfig(agentConfig, errorMsg -> sseEmitter.completeWithError(new RuntimeException(errorMsg)))) {
            return;
        }

        try {
            // One id per request, given both to the provider's stream processing and to
            // getErrorMsg, so normal and error payloads of a request carry the same id.
            String queryId = UUID.randomUUID().toString();
            long start = System.currentTimeMillis();
            String providerLower = provider.toLowerCase();

            // Returns as soon as the call is queued. The lambdas run later on a pool thread, or
            // the error lambda runs at once on this thread if building the request fails.
            executeAgentRequest(agentConfig, agentProvider, message, username, conversationId,
                    response -> {
                        try {
                            emitWithAgentAdapter(sseEmitter, response, start, queryId, providerLower, agentProvider);
                        } catch (IOException e) {
                            FineLoggerFactory.getLogger().error("emit agent response error", e);
                            sseEmitter.completeWithError(e);
                        }
                    },
                    exception -> {
                        FineLoggerFactory.getLogger().error("agent stream api error", exception);
                        sseEmitter.completeWithError(exception);
                    });
        } catch (Exception e) {
            // Only catches what is thrown synchronously here; failures during the HTTP call arrive
            // through the error lambda instead.
            FineLoggerFactory.getLogger().error("call agent stream api error", e);
            sseEmitter.completeWithError(e);
        }
    }

    /**
     * Runs one agent call synchronously for testing and returns the text gathered within
     * collectDurationMs, throwing RuntimeException on failure. It takes the item directly, so it
     * does not consult the stored agent config or its enabled flag.
     */
    @Override
    public String sendMessageForTest(AgentConfigItem agentConfig, String message, String username, String conversationId, long collectDurationMs) {
        if (agentConfig == null) {
            throw new RuntimeException("Agent config is not provided");
        }

        String provider = StringUtils.isEmpty(agentConfig.getProvider()) ? "coze" : agentConfig.getProvider();
        AgentProvider agentProvider = agentProviderFactory.getProvider(provider);

        // If the provider invokes this callback, its exception carries the provider's message out
        // of validateConfig; a plain false return gets the generic message below instead.
        if (!agentProvider.validateConfig(agentConfig, errorMsg -> {
            throw new RuntimeException(errorMsg);
        })) {
            throw new RuntimeException("Agent config validation failed");
        }

        try {
            // The builder, error slot and latch are shared between this waiting thread and the
            // pool thread reading the response; each error path also counts the latch down so the
            // wait can end early.
            StringBuilder contentBuilder = new StringBuilder();
            AtomicReference<Exception> errorRef = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);
            long start = System.currentTimeMillis();

            executeAgentRequest(agentConfig, agentProvider, message, username, conversationId,
                    response -> {
                        try {
                            collectMessagesForTest(response, contentBuilder, start, collectDurationMs, latch, agentProvider);
                        } catch (IOException e) {
                            FineLoggerFactory.getLogger().error("collect messages for test error", e);
                            errorRef.set(e);
                            latch.countDown();
                        }
                    },
                    exception -> {
                        errorRef.set(exception);
                        latch.countDown();
                    });

            // Waits two seconds longer than the collection window, e.g. 10000 ms gives a 12000 ms
            // limit; false means the latch was not released in time.
            boolean completed = latch.await(collectDurationMs + 2000, TimeUnit.MILLISECONDS);

            // A recorded error wins over any content, even when some text was already collected.
            if (errorRef.get() != null) {
                throw errorRef.get();
            }

            // On timeout, partial text still counts as success and gets a marker suffix appended;
            // with nothing collected the test fails.
            if (!completed) {
                String collectedContent = contentBuilder.toString();
                if (StringUtils.isNotEmpty(collectedContent)) {
                    return collectedContent + "...(已收集部分内容，测试成功)";
                }
                throw new RuntimeException("测试超时，未收到任何响应");
            }

            String collectedContent = contentBuilder.toString();
            if (StringUtils.isEmpty(collectedContent)) {
                throw new RuntimeException("未收到有效消息内容");
            }
            return collectedContent;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("测试被中断: " + e.getMessage(), e);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("call agent api for test error", e);
            throw new RuntimeException("call coze api for test error: " + e.getMessage(), e);
        }
    }

    /**
     * Priority: the item's own apiUrl, then the provider's default, otherwise an exception; it is
     * raised inside executeAgentRequest's try, so it reaches the error handler rather than the
     * caller.
     */
    private String getApiUrl(AgentConfigItem agentConfig, AgentProvider agentProvider) {
        String customApiUrl = agentConfig.getApiUrl();
        if (StringUtils.isNotEmpty(customApiUrl)) {
            return customApiUrl;
        }
        String defaultApiUrl = agentProvider.getDefaultApiUrl();
        if (StringUtils.isNotEmpty(defaultApiUrl)) {
            return defaultApiUrl;
        }
        throw new RuntimeException("API URL is required for provider: " + agentProvider.getProviderName() + ", please configure it in agent config");
    }

    /**
     * Builds the provider-specific JSON body, bearer headers and template on the caller's thread,
     * then submits the POST to the pool. errorHandler gets build failures on this thread and call
     * failures on the pool thread, including runtime exceptions escaping responseHandler.
     */
    private void executeAgentRequest(AgentConfigItem agentConfig, AgentProvider agentProvider, String message,
                                      String username, String conversationId,
                                      Consumer<ClientHttpResponse> responseHandler,
                                      Consumer<Exception> errorHandler) {
        try {
            Object requestBody = agentProvider.buildRequestBody(agentConfig, message, username, conversationId);
            String bodyJson = ConversationMapper.write(requestBody);

            HttpHeaders headers = buildHeaders(agentConfig.getApiToken());
            // A fresh template per call, with a 5000 ms connect timeout and the 30-minute read
            // timeout.
            RestTemplate restTemplate = createSseRestTemplate();

            // Runs once the connection is opened: copies the prepared headers, then writes the
            // body as UTF-8 bytes.
            RequestCallback requestCallback = request -> {
                request.getHeaders().putAll(headers);
                request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
            };

            String apiUrl = getApiUrl(agentConfig, agentProvider);

            threadPool.execute(() -> {
                try {
                    // The handler runs inside the response extractor, so the body is readable only
                    // until it returns, after which RestTemplate closes the response; null is
                    // returned because nothing is extracted.
                    restTemplate.execute(apiUrl, HttpMethod.POST, requestCallback, response -> {
                        responseHandler.accept(response);
                        return null;
                    });
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("execute agent request error", e);
                    errorHandler.accept(e);
                }
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("build agent request error", e);
            errorHandler.accept(e);
        }
    }

    /**
     * A non-200 status only releases the latch and leaves errorRef empty, so sendMessageForTest
     * ends with its empty-content error.
     */
    private void collectMessagesForTest(ClientHttpResponse response, StringBuilder contentBuilder,
                                        long start, long collectDurationMs, CountDownLatch latch,
                                        AgentProvider agentProvider) throws IOException {
        if (response.getStatusCode() != HttpStatus.OK) {
            latch.countDown();
            return;
        }

        // The provider receives the latch along with the collection window; its exceptions are
        // logged and release the latch without setting errorRef.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
            agentProvider.collectMessagesForTest(reader, contentBuilder, start, collectDurationMs, latch);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("collect messages for test error", e);
            latch.countDown();
        }
    }

    /**
     * A non-200 status ends the stream with an IOException naming the status. If the provider
     * throws, an "error" event with getErrorMsg's JSON is sent before completing with the cause;
     * an IOException from that send propagates to the response lambda, which completes the
     * emitter.
     */
    private void emitWithAgentAdapter(SseEmitter sseEmitter, ClientHttpResponse response, long start,
                                       String queryId, String provider, AgentProvider agentProvider) throws IOException {
        if (response.getStatusCode() != HttpStatus.OK) {
            sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
            return;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
            agentProvider.processStreamResponse(sseEmitter, reader, start, queryId, provider);
        } catch (Exception e) {
            String errorMsg = getErrorMsg(queryId, provider);
            sseEmitter.send(SseEmitter.event().name("error").data(errorMsg).id(UUID.randomUUID().toString()));
            sseEmitter.completeWithError(e);
        }
    }

    /**
     * Serializes a FAIL-status stage response with the fixed text "Agent API error" and the query
     * id; an empty provider label falls back to "coze", matching the default key.
     */
    private String getErrorMsg(String queryId, String provider) {
        StageResponseDTO response = StageResponseDTO.buildDataResponse(
                queryId,
                StringUtils.isNotEmpty(provider) ? provider : "coze",
                TaskStatus.FAIL,
                RetrievalResponseDTO.buildStringData("Agent API error"),
                null
        );
        return CopilotUtils.write(response);
    }

    @NotNull
    private static HttpHeaders buildHeaders(String apiToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, "text/event-stream");
        headers.set(HttpHeaders.CACHE_CONTROL, "no-cache");
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + apiToken);
        return headers;
    }

    /**
     * Each call returns a new template that connects within 5000 ms and may wait up to
     * SSE_READ_TIMEOUT between reads.
     */
    public static RestTemplate createSseRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(SSE_READ_TIMEOUT);
        return new RestTemplate(factory);
    }
}
