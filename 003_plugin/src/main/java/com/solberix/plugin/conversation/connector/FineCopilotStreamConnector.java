/*
 * Sends streaming requests to a remote AI service for chart interpretation, attribution report
 * analysis, code-agent conclusions and code generation. Each public method builds a parameter map
 * and wraps it, with the caller's LLM settings, in a CopilotRequestBean. It then serializes that
 * bean to JSON and posts it to a path under a language-dependent base URL, running on the shared
 * copilot thread pool. getResultAnalysis and the first getAttributionResultAnalysis overload
 * return at once and relay lines to an SseEmitter, copying content into a StreamReportBuffer
 * through processAndCacheResponse. The other three methods block until the stream has been read
 * and rethrow any failure as RuntimeException.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.ai.base.connector.utils.StreamConnectorUtils;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.ai.response.AIStreamResponse;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.connector.bean.CodeAgentConclusionKnowledgeRequestBean;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.connector.bean.StreamResponse;
import com.solberix.plugin.conversation.connector.utils.ConnectorUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.attribution.AttributionSortedTablesDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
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
import com.fr.third.springframework.web.client.RequestCallback;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field is set once in the constructor and reused by all requests, so calls on one instance
 * share the template, mapper, config and pool but keep no per-request state in fields.
 */
@AutoBind
public class FineCopilotStreamConnector implements CopilotStreamConnector {

    /**
     * Built by the SSE helper and reused for every endpoint; each response body is read inside the
     * execute callback, which returns null, so nothing comes back from execute itself.
     */
    private final RestTemplate restTemplate;

    /**
     * Used only to serialize AIStreamResponse events in getErrorMsg and processAndCacheResponse;
     * request bodies go through ConversationMapper instead.
     */
    private final ObjectMapper objectMapper;
    private final FineAIConfig fineAIConfig;
    /**
     * The COPILOT pool runs every HTTP call, so the asynchronous methods free the caller's thread
     * while the blocking ones still wait on the returned Future.
     */
    private final ConversationThreadPool threadPool;

    public FineCopilotStreamConnector() {
        this.restTemplate = StreamConnectorUtils.createSseRestTemplate();
        this.objectMapper = new ObjectMapper();
        // With indentation off, each serialized event is a single line with no embedded newlines,
        // which keeps one event per emitted stream line.
        this.objectMapper.disable(SerializationFeature.INDENT_OUTPUT);
        this.fineAIConfig = FineAIConfigImpl.getInstance();
        this.threadPool = ConversationThreadPoolManager.COPILOT.getConversationTreadPool();
    }

    /**
     * Returns as soon as the task is queued; output reaches the client only through sseEmitter,
     * and the text and finish reason also build up in streamReportBuffer as lines arrive.
     */
    @Override
    public void getResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean,
                                  QuerySentence querySentence, String subjectId, @Nullable String modelId, List<ChartDataBean> chartDataBeanList,
                                  SseEmitter sseEmitter, Map<String, Boolean> fuzzMatchMap, Locale language, StreamReportBuffer streamReportBuffer) {
        HttpHeaders headers = StreamConnectorUtils.buildHeaders();

        Map<String, Object> parameters = buildResultAnalysisParameters(subjectSchemaBean, querySentence, modelId, chartDataBeanList, fuzzMatchMap);

        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(copilotLLMConfigBean, parameters);

        // Serialization and URL lookup happen on the caller's thread before queuing, so a failure
        // here is thrown straight to the caller rather than reaching the emitter.
        String bodyJson = ConversationMapper.write(copilotRequestBean);
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        // The callback copies the prepared headers and writes the body as UTF-8 bytes; it only
        // captures final locals, so it can run safely on the pool thread.
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        // Taken before the task is queued, so the elapsed time passed to emitWithBuffer includes
        // any wait in the pool.
        long start = System.currentTimeMillis();
        threadPool.execute(() -> {
            try {
                restTemplate.execute(baseUrl + "/copilot/chart_interpret/execute/chart_interpret", HttpMethod.POST,
                        requestCallback,
                        response -> {
                            // Each line goes through processAndCacheResponse with this method's
                            // own buffer, and getErrorMsg supplies the error payload.
                            StreamConnectorUtils.emitWithBuffer(sseEmitter, response, start,
                                    (line, buffer) -> processAndCacheResponse(line, streamReportBuffer),
                                    this::getErrorMsg, streamReportBuffer, false);
                            return null;
                        });
            } catch (Exception e) {
                // Because this runs on the pool thread, a connection or streaming failure cannot
                // reach the caller and instead ends the SSE stream with the exception.
                sseEmitter.completeWithError(e);
            }
        });
    }

    /**
     * Same fire-and-forget flow as getResultAnalysis, but posts attribution tables and the
     * decomposition tree to the report analysis endpoint.
     */
    @Override
    public void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean,
                                             AttributionDecompositionNodeDTO attributionDecompositionNodeDTO,
                                             AttributionSortedTablesDTO dimensionTables,
                                             AttributionSortedTablesDTO crossDimensionTables,
                                             SseEmitter sseEmitter,
                                             SubjectSchemaBean subjectSchemaBean, String query, String modelId, Map<String, Boolean> fuzzMatchMap,
                                             Locale language,
                                             StreamReportBuffer streamReportBuffer) {
        HttpHeaders headers = StreamConnectorUtils.buildHeaders();
        Map<String, Object> parameters = buildAttributionResultAnalysis(attributionDecompositionNodeDTO, dimensionTables, subjectSchemaBean, query, modelId, crossDimensionTables, fuzzMatchMap);

        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(copilotLLMConfigBean, parameters);

        String bodyJson = ConversationMapper.write(copilotRequestBean);
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        long start = System.currentTimeMillis();
        threadPool.execute(() -> {
            try {
                restTemplate.execute(baseUrl + "/copilot/report_analysis_assistant/execute/report_analysis_generator", HttpMethod.POST,
                        requestCallback,
                        response -> {
                            StreamConnectorUtils.emitWithBuffer(sseEmitter, response, start,
                                    (line, buffer) -> processAndCacheResponse(line, streamReportBuffer),
                                    this::getErrorMsg, streamReportBuffer, false);
                            return null;
                        });
            } catch (Exception e) {
                sseEmitter.completeWithError(e);
            }
        });
    }

    /**
     * Blocks until the conclusion stream is fully consumed; each parsed chunk goes to
     * processResponse and stream errors to processError, both called on the pool thread.
     */
    @Override
    public void getResultConclusion(QuerySentence curSentence, List<ChartDataBean> results, List<Intention> intentions, CopilotLLMConfigBean llmConfigBean,
                                    Locale language, List<KnowledgeBean> knowledgeBeans, Consumer<StreamResponse> processResponse, Consumer<Exception> processError) {
        HttpHeaders headers = StreamConnectorUtils.buildHeaders();

        CodeAgentConclusionKnowledgeRequestBean parameter = CodeAgentConclusionKnowledgeRequestBean.create(curSentence, results, intentions, knowledgeBeans);

        // The typed request bean is converted to a generic map so it fits the parameters field of
        // the shared request envelope.
        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(llmConfigBean, ModelUtils.mapper.convertValue(parameter, new TypeReference<Map<String, Object>>() {
        }));

        String bodyJson = ConversationMapper.write(copilotRequestBean);
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        long start = System.currentTimeMillis();
        Future<Object> future = threadPool.submit(() -> {
            return restTemplate.execute(baseUrl + "/copilot/intelligent/execute/code/agent/conclusion", HttpMethod.POST, requestCallback, response -> {
                StreamConnectorUtils.processResponse(response, start, processResponse, processError);
                return null;
            });
        });

        try {
            // Waiting here means every callback has run before the method returns;
            // ExecutionException or InterruptedException is wrapped in RuntimeException.
            future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Identical to getResultConclusion except for the endpoint, which returns generated code
     * instead of a conclusion.
     */
    @Override
    public void getGenerateCode(QuerySentence curSentence, List<ChartDataBean> results, List<Intention> intentions, CopilotLLMConfigBean llmConfigBean,
                                Locale language, List<KnowledgeBean> knowledgeBeans, Consumer<StreamResponse> processResponse, Consumer<Exception> processError) {
        HttpHeaders headers = StreamConnectorUtils.buildHeaders();

        CodeAgentConclusionKnowledgeRequestBean parameter = CodeAgentConclusionKnowledgeRequestBean.create(curSentence, results, intentions, knowledgeBeans);

        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(llmConfigBean, ModelUtils.mapper.convertValue(parameter, new TypeReference<Map<String, Object>>() {
        }));

        String bodyJson = ConversationMapper.write(copilotRequestBean);
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        long start = System.currentTimeMillis();
        Future<Object> future = threadPool.submit(() ->
                restTemplate.execute(baseUrl + "/copilot/intelligent/execute/code/agent/generate/code", HttpMethod.POST, requestCallback, response -> {
                    StreamConnectorUtils.processResponse(response, start, processResponse, processError);
                    return null;
                }));
        try {
            future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocking variant of the attribution analysis that lets the caller choose how each line is
     * turned into output and how an error becomes a message, and passes true to emitWithBuffer
     * where the other two SSE methods pass false. A failure is not sent to completeWithError here;
     * it reaches the caller as RuntimeException from future.get.
     */
    @Override
    public void getAttributionResultAnalysis(CopilotLLMConfigBean copilotLLMConfigBean, AttributionDecompositionNodeDTO attributionDecompositionNodeDTO, AttributionSortedTablesDTO attributionSortedTablesDTO, AttributionSortedTablesDTO crossDimensionTables, SseEmitter sseEmitter, SubjectSchemaBean subjectSchemaBean, String query, String modelId, Map<String, Boolean> fuzzMatchMap, Locale language, StreamReportBuffer streamReportBuffer, BiFunction<String, StreamReportBuffer, Object> processLine, Function<Exception, String> processErrorMessage) {
        HttpHeaders headers = StreamConnectorUtils.buildHeaders();
        Map<String, Object> parameters = buildAttributionResultAnalysis(attributionDecompositionNodeDTO, attributionSortedTablesDTO, subjectSchemaBean, query, modelId, crossDimensionTables, fuzzMatchMap);

        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(copilotLLMConfigBean, parameters);

        String bodyJson = ConversationMapper.write(copilotRequestBean);
        String baseUrl = fineAIConfig.getFineAIUrl(language);
        RequestCallback requestCallback = request -> {
            request.getHeaders().putAll(headers);
            request.getBody().write(bodyJson.getBytes(StandardCharsets.UTF_8));
        };

        long start = System.currentTimeMillis();
        Future<Object> future = threadPool.submit(() -> {
            return restTemplate.execute(baseUrl + "/copilot/report_analysis_assistant/execute/report_analysis_generator", HttpMethod.POST,
                    requestCallback,
                    response -> {
                        StreamConnectorUtils.emitWithBuffer(sseEmitter, response, start, processLine,
                                processErrorMessage, streamReportBuffer, true);
                        return null;
                    });
        });

        try {
            future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    private static Map<String, Object> buildAttributionResultAnalysis(AttributionDecompositionNodeDTO attributionDecompositionNodeDTO, AttributionSortedTablesDTO dimensionTables, SubjectSchemaBean subjectSchemaBean, String query, String modelId, AttributionSortedTablesDTO crossDimensionTables, Map<String, Boolean> fuzzMatchMap) {
        // HashMap allows null values, so any missing table, tree or query is still sent under its
        // key with a null value.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tableSchemas", ConnectorUtils.getAITablesParams(subjectSchemaBean, modelId, fuzzMatchMap));
        parameters.put("query", query);
        parameters.put("dimensionAttribution", dimensionTables);
        parameters.put("metricAttribution", attributionDecompositionNodeDTO);
        parameters.put("crossDimensionAttribution", crossDimensionTables);
        // attributionType is taken from the dimension tables only; when they are null the key is
        // present with a null value, even if cross-dimension tables are given.
        parameters.put("attributionType", (dimensionTables == null) ? null : dimensionTables.getAttributionType());
        return parameters;
    }

    @NotNull
    private static CopilotRequestBean buildCopilotRequestBean(CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Object> parameters) {
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
        copilotLLMConfigRequestBean.setStream(true);
        copilotLLMConfigRequestBean.setType(copilotLLMConfigBean.getCloudType());
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
        return copilotRequestBean;
    }

    /**
     * The exception is ignored; the result is the serialized AIStreamResponse with only its status
     * set to "error", so clients get no failure details.
     */
    private String getErrorMsg(Exception e) {
        AIStreamResponse aiStreamResponse = new AIStreamResponse();
        aiStreamResponse.setStatus("error");
        try {
            return objectMapper.writeValueAsString(aiStreamResponse);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @NotNull
    private static Map<String, Object> buildResultAnalysisParameters(SubjectSchemaBean subjectSchemaBean, QuerySentence querySentence, @Nullable String modelId, List<ChartDataBean> chartDataBeanList, Map<String, Boolean> fuzzMatchMap) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tableSchemas", ConnectorUtils.getAITablesParams(subjectSchemaBean, modelId, fuzzMatchMap));
        parameters.put("query", querySentence.getQuery());
        List<Map<String, Object>> queryResults = chartDataBeanList.stream().map(d -> {
            Map<String, Object> queryResult = new HashMap<>();
            queryResult.put("fields", d.getFieldNames());
            queryResult.put("data", d.getFieldData());
            return queryResult;
        }).collect(Collectors.toList());
        parameters.put("queryResults", queryResults);
        return parameters;
    }

    /**
     * 构造response
     */
    private String processAndCacheResponse(String line, StreamReportBuffer buffer) {
        // Turns one raw stream line into a normalized AIStreamResponse JSON string and copies its
        // text into the buffer. Any failure, including a non-success status or a missing data or
        // delta object, is rethrown as RuntimeException carrying the line.
        try {
            // Example: {"status":"success","data":{"finish_reason":null,"delta":{"content":"Hi"}}}
            // appends "Hi" to the buffer content, leaves reasoning content as is, sets the finish
            // reason to null and returns a success event with that delta.
            JSONObject jsonObject = JSONObject.parseObject(line);
            // A non-success status throws here and is wrapped again by the catch below, so the
            // final message holds the line both in its own text and in its cause.
            if (!"success".equals(jsonObject.getString("status"))) {
                throw new RuntimeException("Failed to process response: " + line);
            }
            JSONObject choices = jsonObject.getJSONObject("data");
            JSONObject deltaJson = choices.getJSONObject("delta");

            AIStreamResponse aiStreamResponse = new AIStreamResponse();
            aiStreamResponse.setFinish_reason(choices.getString("finish_reason"));
            AIStreamResponse.Delta delta = new AIStreamResponse.Delta();
            delta.setContent(deltaJson.getString("content"));
            delta.setReasoning_content(deltaJson.getString("reasoning_content"));
            aiStreamResponse.setDelta(delta);
            aiStreamResponse.setStatus("success");

            // Null parts are skipped so the literal text "null" is never appended; a chunk
            // carrying only reasoning text grows only the reasoning buffer.
            Optional.ofNullable(delta.getContent()).ifPresent(buffer.getContent()::append);
            Optional.ofNullable(delta.getReasoning_content()).ifPresent(buffer.getReasoningContent()::append);

            // Overwritten on every line, so the buffer keeps the last chunk's finish reason,
            // including null when a later chunk has none.
            buffer.setFinishReason(choices.getString("finish_reason"));

            // The output status is set to success after the input check passed, and the delta
            // holds only content and reasoning content.
            return objectMapper.writeValueAsString(aiStreamResponse);
        } catch (Exception e) {
            throw new RuntimeException("Failed to process response: " + line, e);
        }
    }
}
