/*
 * Streams LLM analysis text from the copilot service to a client through an SseEmitter. Each
 * public method builds a request from the subject schema, the query and either chart data or
 * attribution results, plus the LLM config. It then posts the request on the COPILOT thread pool,
 * so the caller returns before any event is sent. The response body is read line by line, each
 * line is parsed as JSON, reshaped into an AIStreamResponse and sent as one SSE event with a
 * random id, and the emitter is then completed. One RestTemplate, ObjectMapper, config and pool
 * per instance are shared by all calls.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.ai.response.AIStreamResponse;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.connector.utils.ConnectorUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.third.fasterxml.jackson.core.JsonProcessingException;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.fasterxml.jackson.databind.SerializationFeature;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.client.ClientHttpResponse;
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
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 调用copilot 连接 SSE流API
 */
@AutoBind
public class FineCopilotStreamConnector implements CopilotStreamConnector {
    // Read timeout 60s.
    public static final int SSE_READ_TIMEOUT = 60 * 1000;
    // SseEmitter default timeout 10 minutes (from connected moment).
    public static final long SSE_CONNECTED_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Built with a 5 s connect timeout and a 60 s read timeout. The read timeout bounds each wait
     * for data, so a stream that keeps producing lines is instead capped by SSE_CONNECTED_TIMEOUT
     * in emit.
     */
    private final RestTemplate restTemplate = createSseRestTemplate();
    /**
     * Serializes the outgoing event payloads only; request bodies are written by
     * ConversationMapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final FineAIConfig fineAIConfig;

    private final ConversationThreadPool threadPool;

    /**
     * Config and pool come from shared singletons; INDENT_OUTPUT is disabled so each serialized
     * event payload stays on one line.
     */
    public FineCopilotStreamConnector() {
        this.fineAIConfig = FineAIConfigImpl.getInstance();
        this.threadPool = ConversationThreadPoolManager.COPILOT.getConversationTreadPool();
        objectMapper.disable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * {@inheritDoc}
     *
     * @param copilotLLMConfigBean 模型配置
     * @param subjectSchemaBean    主题模型
     * @param querySentence        查询语句
     * @param subjectId            主题ID
     * @param modelId              模型ID
     * @param chartDataBeanList    图表数据
     * @param sseEmitter           sseEmitter
     */
    @Override
    public void getResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean,
                                  QuerySentence querySentence, String subjectId, @Nullable String modelId,
                                  List<ChartDataBean> chartDataBeanList, SseEmitter sseEmitter, Locale language) {
        // The headers ask for text/event-stream, so the service answers with a stream of lines.
        HttpHeaders headers = buildHeaders();

        // The body JSON is built on the caller's thread before the task is submitted, so errors
        // while building it reach the caller instead of the emitter.
        Map<String, Object> parameters = buildResultAnalysisParameters(subjectSchemaBean, querySentence, modelId, chartDataBeanList);
        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(copilotLLMConfigBean, parameters);
        String bodyJson = ConversationMapper.write(copilotRequestBean);
        // The base URL depends on the locale here, unlike getAttributionResultAnalysis, which uses
        // the locale-free getFineAIUrl.
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        // RestTemplate calls this when it opens the request: it copies the headers and writes the
        // body as UTF-8 bytes.
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };
        // start is taken before submission, so time spent waiting in the pool queue counts toward
        // the 10-minute cap checked in emit.
        long start = System.currentTimeMillis();
        // The request runs on a pool thread; the emitter, not a return value, carries every result
        // and error back to the client.
        threadPool.execute(() -> {
            try {
                restTemplate.execute(
                        baseUrl + "/copilot/chart_interpret/execute/chart_interpret",
                        HttpMethod.POST,
                        requestCallback,
                        response -> {
                            // emit consumes the whole response stream; the extractor returns null
                            // because no value is needed afterwards.
                            emit(sseEmitter, response, start);
                            return null;
                        });
            } catch (Exception e) {
                // An exception from the request itself, such as a failed connect, or one that
                // escapes emit, ends the stream with that error.
                sseEmitter.completeWithError(e);
            }
        });
    }

    /**
     * 获取关联分析解读建议
     *
     * @param llmConfigBean                llm配置
     * @param attributionDecompositionNode 归因树结构
     * @param dimensionTables              根据维度去下钻排名表
     * @param crossDimensionTables         交叉维度下钻排列表
     */
    @Override
    public void getAttributionResultAnalysis(CopilotLLMConfigBean llmConfigBean,
                                             AttributionDecompositionNodeDTO attributionDecompositionNode,
                                             AttributionSortedTablesDTO dimensionTables,
                                             AttributionSortedTablesDTO crossDimensionTables,
                                             SseEmitter sseEmitter,
                                             SubjectSchemaBean subjectSchemaBean,
                                             String query, String modelId, Locale language) {
        HttpHeaders headers = buildHeaders();

        // The crossDimensionTables argument is passed last to the builder, after modelId.
        Map<String, Object> parameters = buildAttributionResultAnalysis(attributionDecompositionNode, dimensionTables, subjectSchemaBean, query, modelId, crossDimensionTables);
        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(llmConfigBean, parameters);
        String bodyJson = ConversationMapper.write(copilotRequestBean);
        // No locale is used for this URL, although the method receives one.
        String baseUrl = fineAIConfig.getFineAIUrl();
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        // Same asynchronous flow as getResultAnalysis, only with the report analysis path.
        long start = System.currentTimeMillis();
        threadPool.execute(() -> {
            try {
                restTemplate.execute(
                        baseUrl + "/copilot/report_analysis_assistant/execute/report_analysis_generator",
                        HttpMethod.POST,
                        requestCallback,
                        response -> {
                            emit(sseEmitter, response, start);
                            return null;
                        });
            } catch (Exception e) {
                sseEmitter.completeWithError(e);
            }
        });

    }

    /**
     * 构建默认请求参数
     *
     * @param attributionDecompositionNode 归因树
     * @param dimensionTables              分类表
     * @param query                        问题
     * @param crossDimensionTables         交互表
     */
    @NotNull
    private static Map<String, Object> buildAttributionResultAnalysis(AttributionDecompositionNodeDTO attributionDecompositionNode,
                                                                      AttributionSortedTablesDTO dimensionTables,
                                                                      SubjectSchemaBean subjectSchemaBean,
                                                                      String query,
                                                                      String modelId,
                                                                      AttributionSortedTablesDTO crossDimensionTables) {
        // Keys are "tables", "query", "dimensionAttribution", "metricAttribution",
        // "crossDimensionAttribution" and "attributionType".
        Map<String, Object> parameters = new HashMap<>();
        // The table descriptions come from ConnectorUtils for the given schema and modelId.
        List<Map<String, Object>> tableInfos = ConnectorUtils.getAITablesParams(subjectSchemaBean, modelId);
        parameters.put("tables", tableInfos);
        parameters.put("query", query);
        parameters.put("dimensionAttribution", dimensionTables);
        parameters.put("metricAttribution", attributionDecompositionNode);
        parameters.put("crossDimensionAttribution", crossDimensionTables);
        // attributionType is read from dimensionTables, so dimensionTables must not be null, while
        // the other values may be null in the HashMap.
        parameters.put("attributionType",dimensionTables.getAttributionType());
        return parameters;
    }

    /**
     * 构建默认请求头
     */
    @NotNull
    private static HttpHeaders buildHeaders() {
        // Build http headers.
        HttpHeaders headers = new HttpHeaders();
        // Requests an event stream; emit reads the reply one line at a time.
        headers.set("Accept", "text/event-stream");
        // Disable cache.
        headers.set("Cache-Control", "no-cache");
        return headers;
    }

    /**
     * Wraps the parameters and the LLM settings into the request body sent to the copilot service.
     */
    @NotNull
    private static CopilotRequestBean buildCopilotRequestBean(CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Object> parameters) {
        // Build http request body.
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();

        // Streaming is switched on so the service replies line by line, as emit expects.
        copilotLLMConfigRequestBean.setStream(true);
        copilotLLMConfigRequestBean.setType("public");
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
        // Copies params into a new map; Collectors.toMap throws NullPointerException if any value
        // in params is null.
        copilotLLMConfigRequestBean.setParams(
                copilotLLMConfigBean.getParams().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)
                        ));
        copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
        return copilotRequestBean;
    }

    /**
     * A 200 response is read line by line until the body ends; any other status ends the emitter
     * with an IOException naming the code, without reading the body.
     */
    private void emit(SseEmitter sseEmitter, ClientHttpResponse response, long start) throws IOException {
        if (response.getStatusCode() == HttpStatus.OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The cap is checked only when a line arrives. For example, with start at 0
                    // and a line arriving at 600001 ms, 600001 > 600000, so an IOException is
                    // thrown and handled below.
                    if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                        throw new IOException("SSE connected timeout");
                    }
                    // Each line becomes one event whose data is the reshaped JSON from
                    // processResponse and whose id is a fresh UUID.
                    sseEmitter.send(SseEmitter.event().data(processResponse(line)).id(UUID.randomUUID().toString()));
                }
                // Reached only when the body ends without error.
                sseEmitter.complete();
            } catch (Exception e) {
                // A timeout, a line that processResponse rejects or a failed send first sends an
                // event named "error" with a status-only payload, then completes with the cause.
                // An exception from this send escapes to the caller's catch.
                String errorMsg = getErrorMsg();
                sseEmitter.send(SseEmitter.event().name("error").data(errorMsg).id(UUID.randomUUID().toString()));
                sseEmitter.completeWithError(e);
            }
        } else {
            sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
        }
    }

    /**
     * Serializes an AIStreamResponse whose status is "error" and whose other fields are left at
     * their defaults.
     */
    private String getErrorMsg() throws JsonProcessingException {
        AIStreamResponse aiStreamResponse = new AIStreamResponse();
        aiStreamResponse.setStatus("error");
        return objectMapper.writeValueAsString(aiStreamResponse);
    }

    @NotNull
    private static Map<String, Object> buildResultAnalysisParameters(SubjectSchemaBean subjectSchemaBean,
                                                                     QuerySentence querySentence, @Nullable String modelId, List<ChartDataBean> chartDataBeanList) {
        // build http body
        String modelSchemaInfo = CopilotFormatHelper.getSubjectTableInfo(subjectSchemaBean, modelId);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("modelSchema", modelSchemaInfo);
        parameters.put("query", querySentence.getQuery());

        // Each chart becomes a map with "fields" and "data"; an empty chart list gives an empty
        // queryResults list.
        List<Map<String, Object>> queryResults = chartDataBeanList.stream()
                .map(d -> {
                    Map<String, Object> queryResult = new HashMap<>();
                    queryResult.put("fields", d.getFieldNames());
                    queryResult.put("data", d.getFieldData());
                    return queryResult;
                })
                .collect(Collectors.toList());

        parameters.put("queryResults", queryResults);
        return parameters;
    }


    /**
     * Expects a line like
     * {"status":"success","data":{"finish_reason":...,"delta":{"content":...,"reasoning_content":...}}}
     * and returns the same fields in AIStreamResponse form. Any other status, or any parse or
     * missing-field failure, becomes a RuntimeException that carries the line.
     */
    private String processResponse(String line) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(line);
            if (!"success".equals(jsonObject.getString("status"))) {
                // throw exception
                throw new RuntimeException("Failed to process response: " + line);
            }
            // The "data" object holds finish_reason beside the "delta" object that carries the
            // text pieces.
            JSONObject choices = jsonObject.getJSONObject("data");
            JSONObject deltaJson = choices.getJSONObject("delta");
            AIStreamResponse aiStreamResponse = new AIStreamResponse();
            aiStreamResponse.setFinish_reason(choices.getString("finish_reason"));
            AIStreamResponse.Delta delta = new AIStreamResponse.Delta();
            delta.setContent(deltaJson.getString("content"));
            delta.setReasoning_content(deltaJson.getString("reasoning_content"));
            aiStreamResponse.setDelta(delta);
            // The outgoing status is always "success", since failures have already thrown.
            aiStreamResponse.setStatus("success");
            return objectMapper.writeValueAsString(aiStreamResponse);
        } catch (Exception e) {
            throw new RuntimeException("Failed to process response: " + line, e);
        }
    }

    /**
     * Static so the restTemplate field initializer can call it before the constructor body runs.
     */
    public static RestTemplate createSseRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Set connection timeout.
        factory.setConnectTimeout(5000);
        // Set read timeout.
        factory.setReadTimeout(SSE_READ_TIMEOUT);
        return new RestTemplate(factory);
    }
}
