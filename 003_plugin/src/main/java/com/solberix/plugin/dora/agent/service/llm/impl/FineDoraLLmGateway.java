/*
 * Implements DoraLLmGateway: it normalizes messages and tools through DoraLlmGatewaySupport,
 * builds an LLMChatStrategy from the config with LLMChatStrategyFactory on each call, and hands
 * over to it with a fixed timeout. chat, chatWithTools and chatWithToolsStream validate the
 * request first and turn invalid input or a thrown exception into an unsuccessful
 * DoraLLMInvokeResult instead of throwing. The SseEmitter chatStream runs the call on the shared
 * AGENT_CHAT executor and reports through a handler that writes chunk, done and error events. The
 * handler-based chatStream runs on the caller's thread. The only shared state is the executor
 * field.
 */
package com.solberix.plugin.dora.agent.service.llm.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLLmGateway;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmTool;
import com.solberix.plugin.dora.agent.service.llm.strategy.LLMChatStrategy;
import com.solberix.plugin.dora.agent.service.llm.strategy.LLMChatStrategyFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.output.Response;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Dora 模块统一的 LLM 网关实现。
 *
 * 说明：负责把上层统一消息体(DoraLlmMessage)转换为具体 LLM SDK 调用，
 * 并完成基础校验、日志记录、以及流式 SSE 输出。
 */
@AutoBind
public class FineDoraLLmGateway implements DoraLLmGateway {

    /**
     * Passed as the timeout argument of every strategy call in this class.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 600;

    /**
     * Taken from the pool manager when the gateway is created; only the SseEmitter version of
     * chatStream submits work to it.
     */
    private final ExecutorService executor = ConversationThreadPoolManager.AGENT_CHAT.getConversationTreadPool().getExecutor();

    /**
     * Passing null tools makes resolveTools return an empty list and skips the tools check in
     * validateRequest.
     */
    @Override
    public DoraLLMInvokeResult chat(List<DoraLlmMessage> messages,
                                    LLMClientConfig config,
                                    UserAuthority userAuthority) {
        // 该方法只是对统一入口的薄封装，实际校验与调用在私有方法中完成。
        return doChat(messages, null, config, userAuthority);
    }

    /**
     * If the caller passes tools but every one is null or has a blank name, the result is the
     * failure "tools 不能为空" and no model is called.
     */
    @Override
    public DoraLLMInvokeResult chatWithTools(List<DoraLlmMessage> messages,
                                             List<DoraLlmTool> tools,
                                             LLMClientConfig config,
                                             UserAuthority userAuthority) {
        return doChat(messages, tools, config, userAuthority);
    }

    /**
     * Returns as soon as the task is submitted; the outcome reaches the client only through SSE
     * events. config must not be null, because getModel() is called before submission. This path
     * does not run validateRequest, so an empty message list still goes to the strategy.
     */
    @Override
    public void chatStream(List<DoraLlmMessage> messages,
                           LLMClientConfig config,
                           UserAuthority userAuthority,
                           SseEmitter sseEmitter) {

        // SSE 是“浏览器流式”的输出协议，Gateway 只负责把 token 持续写出
        if (sseEmitter == null) {
            throw new IllegalArgumentException("sseEmitter is required");
        }
        // modelId and userId are used only in the handler's log lines.
        String modelId = config.getModel();
        String userId = resolveUserId(userAuthority);
        StreamingResponseHandler<AiMessage> handler = buildSseHandler(sseEmitter, userId, modelId);
        // Any exception from building the strategy or from the call is routed to handler.onError,
        // which sends an error event and completes the emitter.
        executor.submit(()->{
            try {
                doStreamChat(messages, config, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Runs on the caller's thread with no catch, so an exception thrown while building the
     * strategy or starting the call reaches the caller instead of handler.onError. As in the SSE
     * version, messages are not validated.
     */
    @Override
    public void chatStream(List<DoraLlmMessage> messages,
                           LLMClientConfig config,
                           UserAuthority userAuthority,
                           StreamingResponseHandler<AiMessage> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is required");
        }
        doStreamChat(messages, config, handler);
    }

    /**
     * Blocks until the strategy returns its result; onToken is passed to the strategy unchanged.
     */
    @Override
    public DoraLLMInvokeResult chatWithToolsStream(List<DoraLlmMessage> messages,
                                                   List<DoraLlmTool> tools,
                                                   LLMClientConfig config,
                                                   UserAuthority userAuthority,
                                                   Consumer<String> onToken) {

        // 流式获取 token，通过 onToken 回调逐段输出
        String modelId = config.getModel();
        String userId = resolveUserId(userAuthority);
        List<DoraLlmMessage> resolvedMessages = DoraLlmGatewaySupport.resolveMessages(messages);
        List<DoraLlmTool> resolvedTools = DoraLlmGatewaySupport.resolveTools(tools);
        DoraLLMInvokeResult invalidResult = validateRequest(modelId, resolvedMessages, resolvedTools, tools);
        if (invalidResult != null) {
            // Returned directly without handleInvalidResult, which would only return it anyway
            // because this path has no emitter.
            return invalidResult;
        }
        FineLoggerFactory.getLogger().info("[DoraLLM] chatWithToolsStream started, userId={}, model={}, toolSize={}",
                userId, modelId, resolvedTools.size());
        try {
            return doStreamChatWithTools(resolvedMessages, resolvedTools, config, modelId, userId, onToken);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DoraLLM] chatWithToolsStream failed, userId={}, model={}", userId, modelId);
            // This path uses an English prefix, while doChat uses a Chinese one; e.getMessage()
            // may be null, giving a message ending in "null".
            return buildFailureResult(modelId, "LLM stream call failed: " + e.getMessage());
        }
    }


    /**
     * Shared by chat and chatWithTools. It passes stream=false to both handlers, so they only
     * return the result and no SSE event is sent.
     */
    private DoraLLMInvokeResult doChat(List<DoraLlmMessage> messages,
                                       List<DoraLlmTool> tools,
                                       LLMClientConfig config,
                                       UserAuthority userAuthority){
        String modelId = config.getModel();
        String userId = resolveUserId(userAuthority);

        List<DoraLlmMessage> resolvedMessages = DoraLlmGatewaySupport.resolveMessages(messages);
        List<DoraLlmTool> resolvedTools = DoraLlmGatewaySupport.resolveTools(tools);
        DoraLLMInvokeResult invalidResult = validateRequest(modelId, resolvedMessages, resolvedTools, tools);
        if (invalidResult != null) {
            return handleInvalidResult(false, null, invalidResult);
        }

        FineLoggerFactory.getLogger().info(
                "[DoraLLM] chat started, userId={}, model={}, toolSize={}",
                userId,
                modelId,
                resolvedTools.size());

        try {
            return doSyncChat(resolvedMessages, resolvedTools, config, modelId, userId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "[DoraLLM] chat failed, userId={}, model={}", userId, modelId);
            DoraLLMInvokeResult failureResult = buildFailureResult(modelId, "LLM 调用失败: " + e.getMessage());
            return handleFailureResult(false, null, failureResult);
        }
    }


    private DoraLLMInvokeResult doSyncChat(List<DoraLlmMessage> messages,
                                           List<DoraLlmTool> tools,
                                           LLMClientConfig config,
                                           String modelId,
                                           String userId) {

        // A new strategy is built on each call from the config given, so one gateway can serve
        // different providers.
        LLMChatStrategy strategy = LLMChatStrategyFactory.create(config);
        DoraLLMInvokeResult result = strategy.chat(config, modelId, messages, tools, DEFAULT_TIMEOUT_SECONDS);
        FineLoggerFactory.getLogger().info(
                "[DoraLLM] chat succeeded, userId={}, model={}",
                userId,
                modelId);
        return result;
    }

    /**
     * Only messages are normalized here. The model comes straight from config.getModel(), and no
     * tools are sent.
     */
    private void doStreamChat(List<DoraLlmMessage> messages,
                             LLMClientConfig config,
                             StreamingResponseHandler<AiMessage> handler) {
        List<DoraLlmMessage> resolvedMessages = DoraLlmGatewaySupport.resolveMessages(messages);
        LLMChatStrategy strategy = LLMChatStrategyFactory.create(config);
        strategy.chatStream(config, config.getModel(), resolvedMessages, DEFAULT_TIMEOUT_SECONDS, handler);
    }

    private DoraLLMInvokeResult doStreamChatWithTools(List<DoraLlmMessage> messages,
                                                     List<DoraLlmTool> tools,
                                                     LLMClientConfig config,
                                                     String modelId,
                                                     String userId,
                                                     Consumer<String> onToken) {
        LLMChatStrategy strategy = LLMChatStrategyFactory.create(config);
        DoraLLMInvokeResult result = strategy.chatWithToolsStream(config, modelId, messages, tools, DEFAULT_TIMEOUT_SECONDS, onToken);
        FineLoggerFactory.getLogger().info(
                "[DoraLLM] stream chat with tools succeeded, userId={}, model={}",
                userId,
                modelId);
        return result;
    }

    /**
     * A token that fails to send is logged and the stream continues. On completion the done event
     * is sent before complete(); if sending done throws, complete() is not reached and the
     * exception is only logged. onError logs the error and sends an error event followed by
     * complete().
     */
    private StreamingResponseHandler<AiMessage> buildSseHandler(SseEmitter sseEmitter,
                                                                String userId,
                                                                String modelId) {
        return new StreamingResponseHandler<AiMessage>() {
            @Override
            public void onNext(String token) {
                try {
                    // chunk 事件是流式输出的最小单位
                    sseEmitter.send(SseEmitter.event().name("chunk").data(token));
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("[DoraLLM] send chunk failed", e);
                }
            }

            @Override
            public void onComplete(Response<AiMessage> response) {
                try {
                    DoraLlmGatewaySupport.sendDoneEvent(sseEmitter);
                    sseEmitter.complete();
                    FineLoggerFactory.getLogger().info(
                            "[DoraLLM] stream completed, userId={}, model={}",
                            userId,
                            modelId);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("[DoraLLM] complete stream failed", e);
                }
            }

            @Override
            public void onError(Throwable error) {
                FineLoggerFactory.getLogger().error("[DoraLLM] stream error", error);
                DoraLlmGatewaySupport.sendErrorAndComplete(sseEmitter, error.getMessage());
            }
        };
    }

    /**
     * Returns null when the request is valid. It tells apart tools that were not given (null or
     * empty originTools) from tools that were given but all dropped. For example, originTools
     * holding one tool named "  " resolves to an empty list, and the request fails.
     */
    private DoraLLMInvokeResult validateRequest(String modelId,
                                                List<DoraLlmMessage> messages,
                                                List<DoraLlmTool> tools,
                                                List<DoraLlmTool> originTools) {

        if (messages.isEmpty()) {
            return buildFailureResult(modelId, "messages 不能为空");
        }
        if (originTools != null && !originTools.isEmpty() && tools.isEmpty()) {
            return buildFailureResult(modelId, "tools 不能为空");
        }
        return null;
    }

    /**
     * With stream=true the emitter must not be null; in this class it is only called with
     * stream=false.
     */
    private DoraLLMInvokeResult handleInvalidResult(boolean stream,
                                                    SseEmitter sseEmitter,
                                                    DoraLLMInvokeResult invalidResult) {

        if (stream) {
            DoraLlmGatewaySupport.sendErrorAndComplete(sseEmitter, invalidResult.getErrorMessage());
        }
        return invalidResult;
    }

    private DoraLLMInvokeResult handleFailureResult(boolean stream,
                                                    SseEmitter sseEmitter,
                                                    DoraLLMInvokeResult failureResult) {

        if (stream) {
            DoraLlmGatewaySupport.sendErrorAndComplete(sseEmitter, failureResult.getErrorMessage());
        }
        return failureResult;
    }

    /**
     * Only success, modelId and errorMessage are set; other fields of the result are left at the
     * builder's defaults.
     */
    private DoraLLMInvokeResult buildFailureResult(String modelId, String errorMessage) {
        return DoraLLMInvokeResult.builder()
                .success(false)
                .modelId(modelId)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * Gives "anonymous" for a null authority or a blank user id. In this class the id is used only
     * in log lines.
     */
    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || isBlank(userAuthority.getUserId())) {
            return "anonymous";
        }
        return userAuthority.getUserId();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }



}
