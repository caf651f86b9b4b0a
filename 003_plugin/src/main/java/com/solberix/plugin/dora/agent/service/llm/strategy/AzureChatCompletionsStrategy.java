/*
 * Sends chat requests to the Azure OpenAI Chat Completions API in three ways: one blocking reply,
 * a streamed plain-text reply passed to a LangChain4j handler, and a streamed reply that may also
 * carry tool calls. Each entry point first builds the endpoint URL from the base URL, deployment
 * (the model id) and API version, then turns the plugin's messages and tool definitions into a
 * JSON request body. The blocking path posts through AzureProtocolSupporter and parses a single
 * JSON response. The streaming paths read server-sent-event lines, pass each text fragment to a
 * callback as it arrives, and join tool-call fragments and token usage into a StreamResult. Calls
 * share no state: each request uses its own buffers, map and connection.
 */
package com.solberix.plugin.dora.agent.service.llm.strategy;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.base.AzureProtocolSupporter;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmTool;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import com.fr.log.FineLoggerFactory;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.StreamingResponseHandler;
import dev.langchain4j.model.output.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Azure OpenAI Chat Completions API 策略
 * <p>
 * 配置了 apiVersion 时的 URL 格式: {endpoint}/openai/deployments/{deploymentName}/chat/completions?api-version={version}
 */
public class AzureChatCompletionsStrategy implements LLMChatStrategy {
    /**
     * The payload that ends a stream; reading stops at it, even if more lines follow.
     */
    private static final String SSE_DONE_MARKER = "[DONE]";
    /**
     * Only lines with this exact prefix, including the space, are parsed; blank separator lines
     * and any other SSE fields are skipped.
     */
    private static final String SSE_DATA_PREFIX = "data: ";

    // ==================== 公开接口实现 ====================

    @Override
    public DoraLLMInvokeResult chat(LLMClientConfig config, String modelId,
                                     List<DoraLlmMessage> messages,
                                     List<DoraLlmTool> tools,
                                     int timeoutSeconds) {
        // URL and body are built outside the try, so a rejected Responses endpoint or an
        // unparsable tool schema is thrown to the caller instead of becoming a failed result.
        String url = resolveEndpointUrl(config.getBaseUrl(), modelId, config.getApiVersion());
        JSONObject requestBody = buildRequestBody(messages, tools, false);

        try {
            String responseBody = AzureProtocolSupporter.doPost(
                    url, config.getApiKey(), requestBody.toJSONString(), timeoutSeconds);
            // parseResponse can itself return a failed result (no choices, or neither text nor
            // tool calls), so a successful POST does not guarantee success=true.
            return parseResponse(responseBody, modelId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AzureChat] chat failed, endpoint={}",
                    config.getBaseUrl(), e);
            // Any exception during the POST or while parsing is logged with the base URL and
            // turned into success=false, with the exception message kept in errorMessage.
            return DoraLLMInvokeResult.builder()
                    .success(false)
                    .modelId(modelId)
                    .errorMessage("Azure OpenAI call failed: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Streams a reply without tools: each content fragment goes to handler.onNext, then onComplete
     * receives the joined text. Tool calls and token counts gathered in the StreamResult are not
     * passed to the handler. Errors inside the request, including HTTP status 400 or higher, reach
     * handler.onError rather than being thrown.
     */
    @Override
    public void chatStream(LLMClientConfig config, String modelId,
                           List<DoraLlmMessage> messages,
                           int timeoutSeconds,
                           StreamingResponseHandler<AiMessage> handler) {
        String url = resolveEndpointUrl(config.getBaseUrl(), modelId, config.getApiVersion());
        // Tools are passed as null, so the body never contains a "tools" key on this path.
        JSONObject requestBody = buildRequestBody(messages, null, true);

        try {
            StreamResult streamResult = doStreamRequest(
                    url, config.getApiKey(), requestBody.toJSONString(),
                    timeoutSeconds, handler::onNext);
            AiMessage aiMessage = AiMessage.from(streamResult.content != null ? streamResult.content : "");
            // onComplete runs only after the whole stream has been read, and only if no exception
            // was raised.
            handler.onComplete(Response.from(aiMessage));
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same streaming loop as chatStream, but tools are sent and the joined text, tool calls and
     * usage come back as one result instead of through handler callbacks.
     */
    @Override
    public DoraLLMInvokeResult chatWithToolsStream(LLMClientConfig config, String modelId,
                                                    List<DoraLlmMessage> messages,
                                                    List<DoraLlmTool> tools,
                                                    int timeoutSeconds,
                                                    Consumer<String> onToken) {
        String url = resolveEndpointUrl(config.getBaseUrl(), modelId, config.getApiVersion());
        JSONObject requestBody = buildRequestBody(messages, tools, true);
        Consumer<String> safeOnToken = AzureProtocolSupporter.wrapSafeOnToken(onToken);

        try {
            StreamResult streamResult = doStreamRequest(
                    url, config.getApiKey(), requestBody.toJSONString(),
                    timeoutSeconds, safeOnToken);
            // Turning the raw stream data into the final result is delegated to
            // AzureProtocolSupporter.
            return buildStreamResult(streamResult, modelId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AzureChat] stream with tools failed, endpoint={}",
                    config.getBaseUrl(), e);
            return DoraLLMInvokeResult.builder()
                    .success(false)
                    .modelId(modelId)
                    .errorMessage("Azure OpenAI stream failed: " + e.getMessage())
                    .build();
        }
    }

    // ==================== 请求构建 ====================

    private static JSONObject buildRequestBody(List<DoraLlmMessage> messages,
                                                List<DoraLlmTool> tools,
                                                boolean stream) {
        // The body has no "model" field; the deployment is chosen only by the URL path built in
        // resolveEndpointUrl.
        JSONObject body = new JSONObject();

        // messages
        JSONArray msgArray = new JSONArray();
        // Message order is kept, because the API reads the conversation in array order.
        for (DoraLlmMessage msg : messages) {
            msgArray.add(convertMessage(msg));
        }
        body.put("messages", msgArray);

        // tools
        if (tools != null && !tools.isEmpty()) {
            JSONArray toolsArray = new JSONArray();
            for (DoraLlmTool tool : tools) {
                toolsArray.add(convertTool(tool));
            }
            body.put("tools", toolsArray);
        }

        // Streaming flags are set only when asked for, so the non-streaming call gets one plain
        // JSON reply.
        if (stream) {
            body.put("stream", true);
            // include_usage makes the service send token counts in a final chunk whose choices
            // list is empty; parseUsage in doStreamRequest picks them up.
            body.put("stream_options", new JSONObject().fluentPut("include_usage", true));
        }

        return body;
    }

    // ==================== 消息 / 工具格式转换 ====================

    private static JSONObject convertMessage(DoraLlmMessage msg) {
        // The role string is copied as given; only "assistant" and "tool" get special fields, and
        // every other role gets a content string.
        JSONObject obj = new JSONObject();
        obj.put("role", msg.getRole());

        if ("assistant".equals(msg.getRole())) {
            // For assistant messages a null content is left out rather than sent as "", so a
            // message holding only tool calls has no content key.
            if (msg.getContent() != null) {
                obj.put("content", msg.getContent());
            }
            if (msg.getToolCalls() != null && !msg.getToolCalls().isEmpty()) {
                JSONArray tcArray = new JSONArray();
                for (DoraLlmToolCall tc : msg.getToolCalls()) {
                    JSONObject tcObj = new JSONObject();
                    tcObj.put("id", tc.getId());
                    tcObj.put("type", "function");
                    JSONObject fn = new JSONObject();
                    fn.put("name", tc.getName());
                    // Arguments are sent as the raw JSON string the model produced earlier, not
                    // parsed into an object.
                    fn.put("arguments", tc.getArguments());
                    tcObj.put("function", fn);
                    tcArray.add(tcObj);
                }
                obj.put("tool_calls", tcArray);
            }
        } else if ("tool".equals(msg.getRole())) {
            // A tool message links its result to the earlier call through tool_call_id; null
            // content is sent as "".
            obj.put("content", msg.getContent() != null ? msg.getContent() : "");
            obj.put("tool_call_id", msg.getToolCallId());
        } else {
            obj.put("content", msg.getContent() != null ? msg.getContent() : "");
        }

        return obj;
    }

    /**
     * Wraps one tool as a "function" entry; the schema string is parsed so it is nested as a JSON
     * object, and a null or blank schema leaves "parameters" out.
     */
    private static JSONObject convertTool(DoraLlmTool tool) {
        JSONObject obj = new JSONObject();
        obj.put("type", "function");
        JSONObject fn = new JSONObject();
        fn.put("name", tool.getName());
        fn.put("description", tool.getDescription());
        if (tool.getParametersJsonSchema() != null && !tool.getParametersJsonSchema().trim().isEmpty()) {
            fn.put("parameters", JSONObject.parseObject(tool.getParametersJsonSchema()));
        }
        obj.put("function", fn);
        return obj;
    }

    // ==================== 流式请求执行 ====================

    private static StreamResult doStreamRequest(String url, String apiKey,
                                                 String body, int timeoutSeconds,
                                                 Consumer<String> onToken) throws Exception {
        // The body must be fully written before getResponseCode, which sends the request and waits
        // for the status line.
        HttpURLConnection conn = AzureProtocolSupporter.createConnection(url, apiKey, timeoutSeconds);
        try {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            if (status >= 400) {
                // For status 400 or higher the error body is read and thrown, so the caller sees
                // the service's message along with the status code.
                String errorBody = AzureProtocolSupporter.readFullStream(conn.getErrorStream());
                throw new RuntimeException("HTTP " + status + ": " + errorBody);
            }

            StringBuilder contentBuilder = new StringBuilder();
            Map<Integer, ToolCallAccumulator> toolCallMap = new HashMap<>();
            // An array is used so parseUsage can update the counts in place; they stay 0 if no
            // chunk ever carries usage.
            long[] tokenUsage = new long[3]; // [prompt, completion, total]

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith(SSE_DATA_PREFIX)) {
                        continue;
                    }

                    String data = line.substring(SSE_DATA_PREFIX.length()).trim();
                    if (SSE_DONE_MARKER.equals(data)) {
                        break;
                    }

                    // A chunk that fails to parse is logged and skipped, so one bad line does not
                    // end the stream.
                    try {
                        JSONObject chunk = JSONObject.parseObject(data);
                        // Usage is read before the choices check, because the usage chunk has an
                        // empty choices list and would otherwise be skipped.
                        parseUsage(chunk, tokenUsage);

                        JSONArray choices = chunk.getJSONArray("choices");
                        if (choices == null || choices.isEmpty()) {
                            continue;
                        }

                        // Only the first choice is read; any others are ignored.
                        JSONObject delta = choices.getJSONObject(0).getJSONObject("delta");
                        if (delta == null) {
                            continue;
                        }

                        String content = delta.getString("content");
                        if (content != null) {
                            contentBuilder.append(content);
                            // The fragment is appended before the callback runs, so the joined
                            // text is complete even if the callback does nothing.
                            onToken.accept(content);
                        }

                        parseToolCallDelta(delta, toolCallMap);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("[AzureChat] Failed to parse SSE chunk: {}", data, e);
                    }
                }
            }

            // The list follows HashMap iteration order, which the map does not tie to the
            // tool-call index.
            List<DoraLlmToolCall> toolCalls = buildToolCallsFromAccumulators(toolCallMap);
            StreamResult result = new StreamResult();
            result.content = contentBuilder.toString();
            result.toolCalls = toolCalls;
            result.inputTokenCount = tokenUsage[0];
            result.outputTokenCount = tokenUsage[1];
            result.totalTokenCount = tokenUsage[2];
            return result;
        } finally {
            // Runs on success and on every exception, including the HTTP error thrown above.
            conn.disconnect();
        }
    }

    // ==================== 响应解析 ====================

    private static DoraLLMInvokeResult parseResponse(String responseBody, String modelId) {
        // Handles one complete reply: fails on no choices, reads the first choice's message, and
        // requires either non-blank text or at least one tool call. For example, content "  " with
        // no tool_calls fails, while null content with one tool call succeeds with content "".
        JSONObject resp = JSONObject.parseObject(responseBody);

        JSONArray choices = resp.getJSONArray("choices");
        if (choices == null || choices.isEmpty()) {
            return DoraLLMInvokeResult.builder()
                    .success(false)
                    .modelId(modelId)
                    .errorMessage("Azure OpenAI 返回 choices 为空")
                    .build();
        }

        JSONObject message = choices.getJSONObject(0).getJSONObject("message");
        String content = message.getString("content");
        List<DoraLlmToolCall> toolCalls = parseToolCalls(message.getJSONArray("tool_calls"));

        boolean hasContent = content != null && !content.trim().isEmpty();
        if (!hasContent && toolCalls.isEmpty()) {
            return DoraLLMInvokeResult.builder()
                    .success(false)
                    .modelId(modelId)
                    .errorMessage("LLM response content is empty.")
                    .build();
        }

        // Counts stay 0 when the response has no usage object or lacks a field.
        long inputTokenCount = 0, outputTokenCount = 0, totalTokenCount = 0;
        JSONObject usage = resp.getJSONObject("usage");
        if (usage != null) {
            inputTokenCount = usage.getLongValue("prompt_tokens", 0);
            outputTokenCount = usage.getLongValue("completion_tokens", 0);
            totalTokenCount = usage.getLongValue("total_tokens", 0);
        }

        return DoraLLMInvokeResult.builder()
                .success(true)
                .modelId(modelId)
                .content(content != null ? content : "")
                .toolCalls(toolCalls)
                .inputTokenCount(inputTokenCount)
                .outputTokenCount(outputTokenCount)
                .totalTokenCount(totalTokenCount)
                .build();
    }

    /**
     * A null array gives an empty list, so callers can call isEmpty without a null check.
     */
    private static List<DoraLlmToolCall> parseToolCalls(JSONArray tcArray) {
        List<DoraLlmToolCall> toolCalls = new ArrayList<>();
        if (tcArray == null) {
            return toolCalls;
        }

        for (int i = 0; i < tcArray.size(); i++) {
            JSONObject tc = tcArray.getJSONObject(i);
            JSONObject fn = tc.getJSONObject("function");
            toolCalls.add(DoraLlmToolCall.builder()
                    .id(tc.getString("id"))
                    .name(fn.getString("name"))
                    .arguments(fn.getString("arguments"))
                    .build());
        }
        return toolCalls;
    }

    // ==================== 流结果构建 ====================

    private static DoraLLMInvokeResult buildStreamResult(
            StreamResult streamResult, String modelId) {
        // Hands the stream's text, tool calls and usage to
        // AzureProtocolSupporter.buildStreamResult.
        return AzureProtocolSupporter.buildStreamResult(
                streamResult.content, streamResult.toolCalls,
                streamResult.inputTokenCount, streamResult.outputTokenCount,
                streamResult.totalTokenCount, modelId);
    }

    // ==================== Usage 解析 ====================

    private static void parseUsage(JSONObject chunk, long[] tokenUsage) {
        JSONObject usage = chunk.getJSONObject("usage");
        if (usage != null) {
            tokenUsage[0] = usage.getLongValue("prompt_tokens", 0);
            tokenUsage[1] = usage.getLongValue("completion_tokens", 0);
            tokenUsage[2] = usage.getLongValue("total_tokens", 0);
        }
    }

    // ==================== Tool Call 解析（流式累积）====================

    private static void parseToolCallDelta(JSONObject delta,
                                            Map<Integer, ToolCallAccumulator> toolCallMap) {
        // Tool calls arrive in pieces keyed by index. Typically the first piece carries the id and
        // name and later pieces carry parts of the arguments. For example, pieces
        // {index:0,id:"a",function:{name:"f",arguments:""}}, then
        // {index:0,function:{arguments:"{\"x\""}}, then {index:0,function:{arguments:":1}"}} join
        // into one call "f" with arguments {"x":1}.
        JSONArray tcDeltas = delta.getJSONArray("tool_calls");
        if (tcDeltas == null) {
            return;
        }

        for (int i = 0; i < tcDeltas.size(); i++) {
            JSONObject tcDelta = tcDeltas.getJSONObject(i);
            // A piece with no index counts as index 0.
            int index = tcDelta.getIntValue("index", 0);
            ToolCallAccumulator acc = toolCallMap.get(index);
            if (acc == null) {
                acc = new ToolCallAccumulator();
                toolCallMap.put(index, acc);
            }

            // The containsKey checks stop later pieces that omit id or name from clearing values
            // set by earlier pieces.
            if (tcDelta.containsKey("id")) {
                acc.id = tcDelta.getString("id");
            }

            JSONObject fnDelta = tcDelta.getJSONObject("function");
            if (fnDelta != null) {
                if (fnDelta.containsKey("name")) {
                    acc.name = fnDelta.getString("name");
                }
                if (fnDelta.containsKey("arguments")) {
                    // Arguments are concatenated in arrival order; the result is only a full JSON
                    // string once every piece for that index has arrived.
                    acc.arguments.append(fnDelta.getString("arguments"));
                }
            }
        }
    }

    private static List<DoraLlmToolCall> buildToolCallsFromAccumulators(
            Map<Integer, ToolCallAccumulator> toolCallMap) {
        // Builds one DoraLlmToolCall per index seen; id or name stay null if no piece supplied
        // them.
        List<DoraLlmToolCall> toolCalls = new ArrayList<>();
        for (Map.Entry<Integer, ToolCallAccumulator> entry : toolCallMap.entrySet()) {
            ToolCallAccumulator acc = entry.getValue();
            toolCalls.add(DoraLlmToolCall.builder()
                    .id(acc.id)
                    .name(acc.name)
                    .arguments(acc.arguments.toString())
                    .build());
        }
        return toolCalls;
    }

    // ==================== URL 解析 ====================

    private static String resolveEndpointUrl(String endpoint, String modelId, String apiVersion) {
        // A Responses API endpoint is rejected with IllegalArgumentException before any request is
        // sent.
        String base = AzureProtocolSupporter.normalizeEndpoint(endpoint);
        checkResponsesApiNotSupported(base);

        // With an API version, "/openai" is added only if missing, then the deployment path and
        // the query. For example, base "B", modelId " m1 ", apiVersion "v1" gives
        // "B/openai/deployments/m1/chat/completions?api-version=v1". A blank modelId leaves out
        // the deployment path and gives "B/openai?api-version=v1".
        if (apiVersion != null && !apiVersion.trim().isEmpty()) {
            // 配置了 apiVersion：拼接 Azure 部署路径
            if (!base.endsWith("/openai")) {
                base = base + "/openai";
            }
            StringBuilder sb = new StringBuilder(base);
            if (modelId != null && !modelId.trim().isEmpty()) {
                sb.append("/deployments/").append(modelId.trim()).append("/chat/completions");
            }
            sb.append("?api-version=").append(apiVersion.trim());
            return sb.toString();
        }

        // 未配置 apiVersion：直接把 baseUrl 当作完整路径使用
        return base;
    }

    private static void checkResponsesApiNotSupported(String url) {
        if (AzureProtocolSupporter.isResponsesEndpoint(url)) {
            throw new IllegalArgumentException(
                    "[AzureChatCompletionsStrategy] Not support Responses API, please use Chat Completions endpoint");
        }
    }

    // ==================== 内部类 ====================

    private static class ToolCallAccumulator {
        /**
         * Id and name are set from whichever pieces contain them; arguments grow with each piece
         * that has an arguments field.
         */
        String id;
        String name;
        StringBuilder arguments = new StringBuilder();
    }

    /**
     * Holds the result of one streamed request: the joined text (never null, since it comes from a
     * StringBuilder), tool calls and the last usage counts seen.
     */
    private static class StreamResult {
        String content;
        List<DoraLlmToolCall> toolCalls;
        long inputTokenCount;
        long outputTokenCount;
        long totalTokenCount;
    }
}
