/*
 * Adapts the plugin's own message and tool types to LangChain4j's OpenAI chat models and sends one
 * chat request per call. The request can be blocking, streaming to a caller's handler, or
 * streaming with tools, where the full response is collected. Each call builds a new model from
 * the config, converts the message list role by role, and, when tools are present, converts their
 * JSON Schema strings into tool specifications. The base URL is normalised first so the SDK can
 * append its own path. The streaming methods share one pattern: a CountDownLatch released by the
 * stream callbacks blocks the calling thread until the stream ends or the timeout passes.
 */
package com.solberix.plugin.dora.agent.service.llm.strategy;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmTool;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import com.fr.log.FineLoggerFactory;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolParameters;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.StreamingChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import dev.langchain4j.model.output.Response;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * OpenAI Chat策略 - 使用 LangChain4j 调用 OpenAI 接口
 * <p>
 * 接口地址与模型名称由用户配置决定
 */
public class OpenAIChatStrategy implements LLMChatStrategy {

    @Override
    public DoraLLMInvokeResult chat(LLMClientConfig config,
                                    String modelId,
                                    List<DoraLlmMessage> messages,
                                    List<DoraLlmTool> tools,
                                    int timeoutSeconds) {
        // A new model is built on every call, so nothing is reused between requests.
        // timeoutSeconds becomes the HTTP timeout of that model.
        ChatLanguageModel model = buildChatModel(config, timeoutSeconds);
        List<ChatMessage> chatMessages = convertMessages(messages);

        Response<AiMessage> response;
        // A null or empty tool list falls back to the plain generate overload, so no empty tool
        // array is sent.
        if (tools != null && !tools.isEmpty()) {
            response = model.generate(chatMessages, convertTools(tools));
        } else {
            response = model.generate(chatMessages);
        }

        return DoraLLMInvokeResult.buildSuccessResult(modelId, response);
    }

    @Override
    public void chatStream(LLMClientConfig config,
                           String modelId,
                           List<DoraLlmMessage> messages,
                           int timeoutSeconds,
                           StreamingResponseHandler<AiMessage> handler) {
        StreamingChatLanguageModel model = buildStreamingChatModel(config, timeoutSeconds);
        List<ChatMessage> chatMessages = convertMessages(messages);

        // The latch lets this method block until the asynchronous stream reports completion or
        // failure.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> errorRef = new AtomicReference<>();

        // 包装 handler 以在结束时释放 latch
        StreamingResponseHandler<AiMessage> syncHandler = new StreamingResponseHandler<AiMessage>() {
            @Override
            public void onNext(String token) {
                handler.onNext(token);
            }

            @Override
            public void onComplete(Response<AiMessage> response) {
                try {
                    handler.onComplete(response);
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void onError(Throwable error) {
                errorRef.set(error);
                try {
                    handler.onError(error);
                } finally {
                    latch.countDown();
                }
            }
        };

        // generate returns at once, and tokens arrive on callbacks, which is why the latch wait
        // below is needed.
        model.generate(chatMessages, syncHandler);

        try {
            // 等待流结束，超时仅记录日志
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                FineLoggerFactory.getLogger().error("[OpenAiStrategy] stream chat timed out after {}s", timeoutSeconds);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the thread can still see the
            // interruption after it is caught here.
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error("[OpenAiStrategy] stream chat interrupted", e);
        }
    }

    @Override
    public DoraLLMInvokeResult chatWithToolsStream(LLMClientConfig config,
                                                   String modelId,
                                                   List<DoraLlmMessage> messages,
                                                   List<DoraLlmTool> tools,
                                                   int timeoutSeconds,
                                                   Consumer<String> onToken) {
        StreamingChatLanguageModel model = buildStreamingChatModel(config, timeoutSeconds);
        List<ChatMessage> chatMessages = convertMessages(messages);
        // A null toolSpecs marks that no tools were given and selects the generate overload
        // without tools below.
        List<ToolSpecification> toolSpecs = (tools != null && !tools.isEmpty()) ? convertTools(tools) : null;

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Response<AiMessage>> responseRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        StringBuilder contentBuilder = new StringBuilder();

        // This handler collects the final Response into responseRef and any failure into errorRef,
        // then releases the latch. The method can then turn the stream into one synchronous
        // result.
        StreamingResponseHandler<AiMessage> handler = new StreamingResponseHandler<AiMessage>() {
            @Override
            public void onNext(String token) {
                contentBuilder.append(token);
                // The per-token callback is optional. Its exceptions are caught and logged, so a
                // failing consumer does not abort the stream or the result.
                if (onToken != null) {
                    try {
                        onToken.accept(token);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("[OpenAiStrategy] onToken callback failed", e);
                    }
                }
            }

            @Override
            public void onComplete(Response<AiMessage> response) {
                responseRef.set(response);
                latch.countDown();
            }

            @Override
            public void onError(Throwable error) {
                errorRef.set(error);
                latch.countDown();
            }
        };

        // 调用流式 API
        if (toolSpecs != null) {
            model.generate(chatMessages, toolSpecs, handler);
        } else {
            model.generate(chatMessages, handler);
        }

        try {
            // Unlike chatStream, a timeout here becomes a failure result instead of only a log
            // entry.
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                FineLoggerFactory.getLogger().error("[OpenAiStrategy] stream with tools timed out after {}s", timeoutSeconds);
                return DoraLLMInvokeResult.buildFailureResult(modelId, "LLM stream call timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error("[OpenAiStrategy] stream with tools interrupted", e);
            return DoraLLMInvokeResult.buildFailureResult(modelId, "LLM stream call interrupted");
        }

        // A reported error is checked before the response, so an error wins even if a response was
        // also set.
        if (errorRef.get() != null) {
            Throwable error = errorRef.get();
            FineLoggerFactory.getLogger().error("[OpenAiStrategy] stream with tools error", error);
            return DoraLLMInvokeResult.buildFailureResult(modelId, "LLM stream call failed: " + error.getMessage());
        }

        Response<AiMessage> response = responseRef.get();
        // Covers the case where the latch was released without onComplete storing a response.
        if (response == null) {
            return DoraLLMInvokeResult.buildFailureResult(modelId, "LLM stream returned null response");
        }

        return DoraLLMInvokeResult.buildSuccessResult(modelId, response);
    }

    /**
     * The blocking and streaming builders take the same settings: key, normalised base URL, model
     * name, timeout. Request and response logging is off in both.
     */
    private ChatLanguageModel buildChatModel(LLMClientConfig config, int timeoutSeconds) {
        String normalizedBaseUrl = normalizeOpenAiBaseUrl(config.getBaseUrl());
        return OpenAiChatModel.builder()
                .apiKey(config.getApiKey())
                .baseUrl(normalizedBaseUrl)
                .modelName(config.getModel())
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .logRequests(false)
                .logResponses(false)
                .build();
    }

    private StreamingChatLanguageModel buildStreamingChatModel(LLMClientConfig config, int timeoutSeconds) {
        String normalizedBaseUrl = normalizeOpenAiBaseUrl(config.getBaseUrl());
        return OpenAiStreamingChatModel.builder()
                .apiKey(config.getApiKey())
                .baseUrl(normalizedBaseUrl)
                .modelName(config.getModel())
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .logRequests(false)
                .logResponses(false)
                .build();
    }

    /**
     * 兼容情况：
     * baseUrl 可能附带 /chat/completions，导致请求拼接为 /chat/completions/chat/completions。
     * 这里收敛为仅保存根地址，由 SDK 统一拼接完整路径。
     */
    private String normalizeOpenAiBaseUrl(String rawBaseUrl) {
        // Blank input, including null, is returned unchanged, so a missing base URL reaches the
        // builder as it was given.
        if (isBlank(rawBaseUrl)) {
            return rawBaseUrl;
        }

        String normalized = rawBaseUrl.trim();

        // 去掉问号及其后的查询串，避免匹配 ?tab1=value2 这类场景
        int queryStartIndex = normalized.indexOf('?');
        if (queryStartIndex >= 0) {
            normalized = normalized.substring(0, queryStartIndex);
        }

        // Every trailing slash is stripped, not just one, so a path ending in "//" still matches
        // the suffix check.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        // The suffix is removed once, and slashes are not stripped again afterwards. Example: "
        // root/v1/chat/completions/?k=v " trims, drops "?k=v", then drops "/", then drops
        // "/chat/completions", giving "root/v1".
        if (normalized.endsWith("/chat/completions")) {
            normalized = normalized.substring(0, normalized.length() - "/chat/completions".length());
        }

        return normalized;
    }

    private List<ChatMessage> convertMessages(List<DoraLlmMessage> messages) {
        List<ChatMessage> chatMessages = new ArrayList<>();
        // Roles are matched exactly and case-sensitively. Any other role, including null, is sent
        // as a user message.
        for (DoraLlmMessage msg : messages) {
            String role = msg.getRole();
            if ("system".equals(role)) {
                chatMessages.add(SystemMessage.from(msg.getContent()));
            } else if ("assistant".equals(role)) {
                chatMessages.add(convertAssistantMessage(msg));
            } else if ("tool".equals(role)) {
                chatMessages.add(convertToolResultMessage(msg));
            } else {
                chatMessages.add(UserMessage.from(msg.getContent()));
            }
        }
        return chatMessages;
    }

    /**
     * 构造 assistant 消息，并把历史里的 tool_calls 带回模型，保证 tool_call_id 语义连续。
     */
    private ChatMessage convertAssistantMessage(DoraLlmMessage message) {
        List<ToolExecutionRequest> toolExecutionRequests = convertToolCalls(message.getToolCalls());
        String content = message.getContent();
        // There are three cases. With no tool calls, the result is a text message, and null
        // content becomes "". With tool calls and blank content, it is a tool-call-only message.
        // With both, it carries text and tool calls.
        if (toolExecutionRequests.isEmpty()) {
            return AiMessage.from(content == null ? "" : content);
        }
        if (isBlank(content)) {
            return AiMessage.from(toolExecutionRequests);
        }
        return new AiMessage(content, toolExecutionRequests);
    }

    /**
     * 把 tool 消息映射为工具执行结果消息，确保与 assistant.tool_calls.id 严格匹配。
     */
    private ChatMessage convertToolResultMessage(DoraLlmMessage message) {
        // Null content becomes an empty string. The tool call id and tool name are passed through
        // as they are.
        String content = message.getContent() == null ? "" : message.getContent();
        return ToolExecutionResultMessage.from(message.getToolCallId(), message.getToolName(), content);
    }

    private List<ToolExecutionRequest> convertToolCalls(List<DoraLlmToolCall> toolCalls) {
        List<ToolExecutionRequest> requests = new ArrayList<>();
        // Null and empty lists both give an empty list. The assistant converter relies on that to
        // pick the text-only branch.
        if (toolCalls == null || toolCalls.isEmpty()) {
            return requests;
        }
        for (DoraLlmToolCall toolCall : toolCalls) {
            // Null entries and calls without a usable name are skipped silently. Id and arguments
            // are not checked.
            if (toolCall == null || isBlank(toolCall.getName())) {
                continue;
            }
            requests.add(ToolExecutionRequest.builder()
                    .id(toolCall.getId())
                    .name(toolCall.getName())
                    .arguments(toolCall.getArguments())
                    .build());
        }
        return requests;
    }

    private List<ToolSpecification> convertTools(List<DoraLlmTool> tools) {
        List<ToolSpecification> specs = new ArrayList<>();
        for (DoraLlmTool tool : tools) {
            ToolSpecification.Builder builder = ToolSpecification.builder()
                    .name(tool.getName())
                    .description(tool.getDescription());

            // A blank or unparsable schema yields null, and the tool is then sent with no
            // parameters instead of failing the whole request.
            ToolParameters toolParameters = parseToolParameters(tool.getParametersJsonSchema());
            if (toolParameters != null) {
                builder.parameters(toolParameters);
            }
            specs.add(builder.build());
        }
        return specs;
    }

    /**
     * 把内部统一使用的 JSON Schema 转为结构化的 ToolParameters。
     */
    @SuppressWarnings("unchecked")
    private ToolParameters parseToolParameters(String jsonSchema) {
        // Blank schemas mean "no parameters", and null tells convertTools to leave parameters
        // unset.
        if (isBlank(jsonSchema)) {
            return null;
        }

        try {
            JSONObject schemaMap = JSONObject.parseObject(jsonSchema);
            String type = schemaMap.getString("type");
            // A schema without a type is treated as an object schema.
            if (isBlank(type)) {
                type = "object";
            }

            Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
            JSONObject propsObj = schemaMap.getJSONObject("properties");
            if (propsObj != null) {
                for (Map.Entry<String, Object> entry : propsObj.entrySet()) {
                    // Only property entries whose value is a JSON object are kept. Scalar or array
                    // values under "properties" are dropped. Order follows the parsed object's
                    // iteration, held in a LinkedHashMap.
                    if (entry.getValue() instanceof Map) {
                        properties.put(entry.getKey(), (Map<String, Object>) entry.getValue());
                    }
                }
            }

            List<String> required = new ArrayList<>();
            Object reqObj = schemaMap.get("required");
            // "required" is used only when it is an array, and non-string items in it are skipped.
            // Example: ["a", 1, "b"] gives [a, b].
            if (reqObj instanceof List) {
                for (Object item : (List<?>) reqObj) {
                    if (item instanceof String) {
                        required.add((String) item);
                    }
                }
            }

            return ToolParameters.builder()
                    .type(type)
                    .properties(properties)
                    .required(required)
                    .build();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[OpenAiStrategy] Failed to parse tool parameters: {}", jsonSchema, e);
            return null;
        }
    }

    private boolean isBlank(String value) {
        // Whitespace-only strings count as blank, as well as null and "".
        return value == null || value.trim().isEmpty();
    }
}
