/*
 * Streams a chart interpretation from the copilot service to the client as server-sent events.
 * getResultAnalysis builds a JSON request on the caller's thread, holding schema text, query,
 * rows, field names and LLM settings. It then hands the POST to a thread pool and returns. The
 * worker reads the response line by line, rewrites each line through processResponse into an
 * AIStreamResponse, and forwards it on the SseEmitter. Failures end the emitter with an error. The
 * RestTemplate, thread pool and ObjectMapper are instance fields shared by all calls.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.ai.response.AIStreamResponse;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.CopilotService;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.fr.third.fasterxml.jackson.core.JsonProcessingException;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.fasterxml.jackson.databind.SerializationFeature;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RequestCallback;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineCopilotStreamConnector implements CopilotStreamConnector {

    // 60s
    public static final int SSE_READ_TIMEOUT = 60 * 1000;
    /**
     * 600000 ms, i.e. ten minutes. This is a wall-clock limit on the whole stream, measured from
     * before the task is queued. It differs from SSE_READ_TIMEOUT, which bounds each single socket
     * read.
     */
    public static final long SSE_CONNECTED_TIMEOUT = 10 * 60 * 1000;

    /**
     * Built once at construction and shared by every request on this instance.
     */
    private final RestTemplate restTemplate = createSseRestTemplate();

    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    /**
     * Used for outgoing event payloads; the constructor switches off indentation.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * With these settings, threads beyond the 10 core ones are only started once 500 tasks are
     * queued. When 100 threads are busy and the queue is full, AbortPolicy makes execute throw
     * RejectedExecutionException back to the caller of getResultAnalysis.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            10, // 核心线程数
            100, // 最大线程数
            30, TimeUnit.SECONDS, // 空闲线程存活时间
            new LinkedBlockingQueue<>(500), // 任务队列
            Executors.defaultThreadFactory(), // 线程工厂
            new ThreadPoolExecutor.AbortPolicy() // 拒绝策略
    );

    public FineCopilotStreamConnector() {
        // Keeps every serialized event on a single line of compact JSON.
        objectMapper.disable(SerializationFeature.INDENT_OUTPUT);
    }

    @Override
    public void getResultAnalysis(
            CopilotLLMConfigBean copilotLLMConfigBean,
            SubjectSchemaBean subjectSchemaBean,
            QuerySentence querySentence,
            String subjectId,
            @Nullable String modelId,
            List<List<Object>> data,
            List<String> fields,
            SseEmitter sseEmitter
    ) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, "text/event-stream");
        headers.set(HttpHeaders.CACHE_CONTROL, "no-cache");

        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        // Runs on the caller's thread. An unknown modelId therefore throws here, before anything
        // is queued, and the emitter is left untouched.
        Map<String, Object> parameters = buildParameters(subjectSchemaBean, querySentence, modelId, data, fields);
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
        copilotLLMConfigRequestBean.setStream(true);
        copilotLLMConfigRequestBean.setType("public");
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());

        // Copies the params into a new map. Collectors.toMap throws NullPointerException if any
        // value is null.
        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
        copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
        // Serialized once before submission, so the worker only has to write the bytes.
        String bodyJson = ConversationMapper.write(copilotRequestBean);
        // Resolved at call time from the shared config, so a changed AI cloud URL applies to the
        // next request.
        String baseUrl = getBaseUrl(copilotConfig.getAICloudUrlBean());
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };
        // Taken before submission, so time spent waiting in the queue counts toward the ten-minute
        // limit.
        long start = System.currentTimeMillis();
        executor.execute(() -> {
            try {
                restTemplate.execute(baseUrl + "/copilot/chart_interpret/execute/chart_interpret", HttpMethod.POST, requestCallback, (response) -> {
            // RestTemplate's default error handler throws on 4xx and 5xx before this extractor
            // runs; those errors reach the outer catch. This branch therefore only sees other
            // non-200 codes.
            if (response.getStatusCode() == HttpStatus.OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                    String line;
                    // Each line must be a complete JSON object. A line that fails in
                    // processResponse ends the stream through the catch below.
                    while ((line = reader.readLine()) != null) {
                        // Checked only when a line arrives. A stream that stalls is cut instead by
                        // the 60 s read timeout.
                        if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                            throw new IOException("SSE connected timeout");
                        }
                        // Each event gets a fresh random UUID as its id.
                        sseEmitter.send(SseEmitter.event()
                                .data(processResponse(line))
                                .id(UUID.randomUUID().toString()));
                    }
                    // Reached only after the body ends normally.
                    sseEmitter.complete();
                } catch (Exception e) {
                    // The error payload is an AIStreamResponse carrying only status "error". If
                    // building or sending it fails, the exception leaves the extractor and reaches
                    // the outer catch.
                    String errorMsg = getErrorMsg();
                    sseEmitter.send(SseEmitter.event()
                            .name("error")
                            .data(errorMsg)
                            .id(UUID.randomUUID().toString()));
                    sseEmitter.completeWithError(e);
                }
            } else {
                sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
            }
            // Nothing is extracted; all output goes through the emitter.
            return null;
                });
            } catch (Exception e) {
                // Covers connection and timeout failures, error statuses thrown by RestTemplate,
                // and exceptions escaping the extractor.
                sseEmitter.completeWithError(e);
            }
        });
    }

    private String getErrorMsg() throws JsonProcessingException {
        AIStreamResponse aiStreamResponse = new AIStreamResponse();
        aiStreamResponse.setStatus("error");
        return objectMapper.writeValueAsString(aiStreamResponse);
    }

    @NotNull
    private static Map<String, Object> buildParameters(SubjectSchemaBean subjectSchemaBean, QuerySentence querySentence, @Nullable String modelId, List<List<Object>> data, List<String> fields) {
        String modelSchemaInfo = CopilotFormatHelper.getSubjectTableInfo(subjectSchemaBean, modelId);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelSchema", modelSchemaInfo);
        parameters.put("data", data);
        parameters.put("query", querySentence.getQuery());
        parameters.put("fields", fields);
        return parameters;
    }

    /**
     * Expects lines like
     * {"status":"success","data":{"finish_reason":...,"delta":{"content":...,"reasoning_content":...}}}.
     * It re-serializes only those fields with status "success". Any other status, or a missing
     * data or delta object, ends in a RuntimeException that carries the raw line.
     */
    private String processResponse(String line) {
        try {
            // 假设 line 是一个 JSON 字符串，使用 JSONObject.parseObject 解析它
            JSONObject jsonObject = JSONObject.parseObject(line);

            // 检查状态是否为 "success"
            if (!"success".equals(jsonObject.getString("status"))) {
                throw new RuntimeException("Failed to process response: " + line);
            }

            // 获取 data 字段
            JSONObject choices = jsonObject.getJSONObject("data");
            // choices holds the "data" object; delta is nested inside it.
            JSONObject deltaJson = choices.getJSONObject("delta");

            // 创建 AIStreamResponse 对象并设置属性
            AIStreamResponse aiStreamResponse = new AIStreamResponse();
            // finish_reason is read from the data object itself, not from delta.
            aiStreamResponse.setFinish_reason(choices.getString("finish_reason"));

            // 创建 Delta 对象并设置属性
            AIStreamResponse.Delta delta = new AIStreamResponse.Delta();
            delta.setContent(deltaJson.getString("content"));
            delta.setReasoning_content(deltaJson.getString("reasoning_content"));

            aiStreamResponse.setDelta(delta);
            aiStreamResponse.setStatus("success");

            // 使用 objectMapper 将 AIStreamResponse 对象转换为 JSON 字符串并返回
            return objectMapper.writeValueAsString(aiStreamResponse);
        } catch (Exception e) {
            // 捕获异常并抛出运行时异常
            throw new RuntimeException("Failed to process response: " + line, e);
        }
    }

    /**
     * When the config is public or still the default URL, a fixed built-in endpoint is used.
     * Otherwise the result is host:port/v1 with no scheme added: host H and port 8080 give
     * "H:8080/v1", so the host must carry the scheme.
     */
    private static String getBaseUrl(AICloudUrlBean aiCloudUrlBean) {
        String baseUrl;
        boolean isPublic = CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean);
        if (isPublic || CopilotService.isDefaultUrl(aiCloudUrlBean)) {
            baseUrl = "http://203.0.113.10:7666/v1";
        } else {
            baseUrl = String.format("%s:%s/v1", aiCloudUrlBean.getHost(), aiCloudUrlBean.getPort());
        }
        return baseUrl;
    }

    /**
     * Connect timeout is 5 s and read timeout 60 s. The read timeout applies per read, so a stream
     * stays open while lines keep arriving within 60 s of each other.
     */
    public static RestTemplate createSseRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(SSE_READ_TIMEOUT);
        return new RestTemplate(factory);
    }
}
