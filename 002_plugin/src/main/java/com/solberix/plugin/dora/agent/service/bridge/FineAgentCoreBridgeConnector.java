/*
 * Client for an agent core HTTP service. Each public method turns one call into one request
 * against a URL that getUrl builds from the configured base address, then maps the reply back into
 * a bean. Simple calls go through HttpRequestUtil, and parseResponse reads their JSON envelope.
 * Uploads, downloads and streams open an HttpURLConnection directly, with multipart or JSON bodies
 * built fully in memory first. Run requests gather the agent's skills, tool groups, model, MCP
 * servers and knowledge texts into one inline agent configuration. Streaming methods hand the open
 * connection to the caller, and the other direct-connection methods disconnect in a finally block.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AgentArtifactNotFoundException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.DatasourceRef;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.MCPConfigBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.CustomSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.mcp.McpAuthHeaderBuilder;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.artifact.AgentArtifactPreviewException;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSolbeRixAddressTestFailureType;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSolbeRixAddressTestResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckStage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmModelsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeResponse;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunEventsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushCallbackConfig;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTarget;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSuggestionsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadDeleteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadIdsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryClearResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryFactRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemorySummariesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.BridgeSummarizationConfig;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatBiResourceSupport;
import com.solberix.plugin.dora.agent.service.chat.resource.AgentChatQuoteSupport;
import com.solberix.plugin.dora.agent.service.datacenter.file.AgentFileDatasourceScopeResolver;
import com.solberix.plugin.dora.agent.service.dto.AgentArtifactContentDTO;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryReadableResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryThumbnailResult;
import com.solberix.plugin.dora.agent.service.library.bridge.bean.ResourceLibraryWorkingCopyResult;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.solberix.plugin.dora.agent.service.skill.DatasourceRefResolver;
import com.solberix.plugin.dora.agent.service.skill.FineAIAvailableSkillCatalog;
import com.solberix.plugin.dora.agent.service.skill.custom.CustomSkillCreatorIdUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;
import com.fr.stable.StringUtils;
import com.fr.third.fasterxml.jackson.databind.DeserializationFeature;
import com.fr.third.fasterxml.jackson.databind.JavaType;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Implements the bridge connector interface. It keeps no mutable state of its own: every field is
 * either a constant or a collaborator set once when the instance is created. Every request URL is
 * derived from the base address at call time.
 */
@AutoBind
public class FineAgentCoreBridgeConnector implements AgentCoreBridgeConnector {

    /**
     * Connect timeout of 10 000 ms, applied to every HttpURLConnection this class opens itself,
     * whether streaming or not.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * 30 * 60 * 1000 = 1 800 000 ms, which is 30 minutes. A read timeout bounds each blocking read
     * rather than the whole response, so a run stream may last longer than this overall. It fails
     * only if no bytes arrive for 30 minutes.
     */
    private static final int READ_TIMEOUT_MS = 30 * 60 * 1000;
    /**
     * Used only by the RestTemplate client in getJobControlClient, which submits scheduled push
     * jobs.
     */
    private static final int JOB_CONTROL_CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Read timeout of 30 000 ms for job submission, far shorter than the 30-minute limit used for
     * runs and artifacts.
     */
    private static final int JOB_CONTROL_READ_TIMEOUT_MS = 30_000;
    /**
     * Error code compared against detail.code in the JSON error body of a failed artifact preview.
     * Only this code is turned into an AgentArtifactPreviewException.
     */
    private static final String BRIDGE_CSV_CONTENT_PREVIEW_INVALID_FORMAT_CODE = "ARTIFACT_PREVIEW_CSV_INVALID_FORMAT";
    /**
     * One Jackson mapper shared by every parseResponse call. After configuration an ObjectMapper
     * can be shared between threads, so no copy per request is needed.
     */
    private static final ObjectMapper MAPPER = initMapper();

    /**
     * Supplies the base address that getUrl reads on every request. Nothing derived from it is
     * cached in this class.
     */
    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
    /**
     * Collaborators are looked up from ConversationContext once, when the connector is
     * constructed, and then kept for the life of the instance. Only mcpConfigService is
     * null-checked before use.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);
    private final LLMConfigService llmConfigService = ConversationContext.getBean(LLMConfigService.class);
    private final MCPConfigService mcpConfigService = ConversationContext.getBean(MCPConfigService.class);
    private final KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler = ConversationContext.getBean(KnowledgeBridgePayloadAssembler.class);
    private final AgentFileDatasourceScopeResolver fileDatasourceScopeResolver = ConversationContext.getBean(AgentFileDatasourceScopeResolver.class);

    /**
     * Builds the envelope mapper. Unknown JSON properties are ignored rather than failing, and
     * enum values the client does not know are read as null instead of throwing.
     */
    private static ObjectMapper initMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        return mapper;
    }

    @Override
    @Deprecated
    public AgentCoreBridgeThread getThread(String threadId) {
        // The thread id goes through encodePath, which strips '/' and percent-encodes the rest. A
        // blank reply yields null rather than an empty thread.
        String response = HttpRequestUtil.get(getUrl("/agent/threads/" + encodePath(threadId)));
        AgentCoreBridgeResponse<AgentCoreBridgeThread> wrapper = parseResponse(response, AgentCoreBridgeThread.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeThreadHistory getThreadHistory(String threadId) {
        // Delegates with includeMessages = true, which sends no extra query parameter.
        return getThreadHistory(threadId, true);
    }

    @Override
    public AgentCoreBridgeThreadHistory getThreadHistory(String threadId, boolean includeMessages) {
        StringBuilder builder = new StringBuilder(getUrl("/agent/threads/" + encodePath(threadId) + "/history"));
        // The include_messages parameter is sent only to turn messages off; when messages are
        // wanted, the URL carries no query string and the server's default applies.
        if (!includeMessages) {
            appendQueryParam(builder, false, "include_messages", "false");
        }
        String response = HttpRequestUtil.get(builder.toString());
        AgentCoreBridgeResponse<AgentCoreBridgeThreadHistory> wrapper = parseResponse(response, AgentCoreBridgeThreadHistory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public List<String> filterThreadsWithMessages(List<String> threadIds) {
        // A null or empty list returns an empty list without any request being made.
        if (threadIds == null || threadIds.isEmpty()) {
            return Collections.emptyList();
        }
        JSONObject body = new JSONObject();
        body.put("thread_ids", threadIds);
        String response = HttpRequestUtil.post(getUrl("/agent/threads/non-empty"), body.toJSONString());
        AgentCoreBridgeResponse<AgentCoreBridgeThreadIdsResult> wrapper = parseResponse(response, AgentCoreBridgeThreadIdsResult.class);
        // The envelope, its data and the id list may each be missing; any missing level gives an
        // empty list rather than null.
        if (wrapper != null && wrapper.getData() != null && wrapper.getData().getThreadIds() != null) {
            return wrapper.getData().getThreadIds();
        }
        return Collections.emptyList();
    }

    @Override
    public AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit) {
        // Delegates with no sequence bounds, so only the limit parameter is sent.
        return listThreadMessages(threadId, limit, null, null);
    }

    @Override
    public AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit, Long beforeSeq, Long afterSeq) {
        StringBuilder builder = new StringBuilder(getUrl("/agent/threads/" + encodePath(threadId) + "/messages"));
        // The limit is clamped to at least 1, so limit 0 or -5 is sent as "limit=1". Because limit
        // always opens the query string, the optional parameters after it are appended with '&'.
        appendQueryParam(builder, false, "limit", String.valueOf(Math.max(1, limit)));
        // Each sequence bound is added only when it is non-null. If both are given, the URL
        // carries both before_seq and after_seq.
        if (beforeSeq != null) {
            appendQueryParam(builder, true, "before_seq", String.valueOf(beforeSeq));
        }
        if (afterSeq != null) {
            appendQueryParam(builder, true, "after_seq", String.valueOf(afterSeq));
        }
        String response = HttpRequestUtil.get(builder.toString());
        AgentCoreBridgeResponse<AgentCoreBridgeRunMessagesResult> wrapper = parseResponse(response, AgentCoreBridgeRunMessagesResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeRunEventsResult listRunEvents(String threadId, String runId) {
        // Both ids pass through encodePath, so a '/' inside either id is removed rather than
        // creating a new path level.
        String response = HttpRequestUtil.get(getUrl("/agent/threads/" + encodePath(threadId)
                + "/runs/" + encodePath(runId) + "/events"));
        AgentCoreBridgeResponse<AgentCoreBridgeRunEventsResult> wrapper = parseResponse(response,
                AgentCoreBridgeRunEventsResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeAppendMessagesResult appendThreadMessages(String threadId,
                                                                    AgentCoreBridgeAppendMessagesRequest request) {
        // Of the thread calls, this and openRunStream reject a blank thread id before any request;
        // the other thread methods send whatever encodePath yields.
        if (StringUtils.isBlank(threadId)) {
            throw new IllegalArgumentException("threadId is required");
        }
        // The request bean is serialized by ConversationMapper, not by fastjson, so its property
        // names follow that mapper's rules.
        String response = HttpRequestUtil.post(
                getUrl("/agent/threads/" + encodePath(threadId) + "/messages/append"),
                ConversationMapper.write(request));
        AgentCoreBridgeResponse<AgentCoreBridgeAppendMessagesResult> wrapper = parseResponse(
                response, AgentCoreBridgeAppendMessagesResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeScheduledPushJobSubmitResult submitScheduledPushJob(
            AgentCoreBridgeScheduledPushJobSubmitRequest request) {
        // The submit body is the execute body plus a "callback" object.
        JSONObject body = buildScheduledPushJobSubmitRequestBody(request);
        // Posted through the RestTemplate job-control client, with its 30 s read limit, rather
        // than through HttpRequestUtil.
        String response = postJobControl(
                getUrl("/agent/scheduled-push/jobs"),
                body.toJSONString());
        AgentCoreBridgeResponse<AgentCoreBridgeScheduledPushJobSubmitResult> wrapper = parseResponse(
                response, AgentCoreBridgeScheduledPushJobSubmitResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    private JSONObject buildScheduledPushJobSubmitRequestBody(
            AgentCoreBridgeScheduledPushJobSubmitRequest request) {
        // The submit request is passed where an execute request is expected, so its type can be
        // used as an execute request and the two share every field except the callback.
        JSONObject body = buildScheduledPushExecuteRequestBody(request);
        // A null request or a null callback still yields a "callback" key, holding an empty
        // object.
        body.put("callback", buildScheduledPushCallback(request == null ? null : request.getCallback()));
        return body;
    }

    private String postJobControl(String url, String body) {
        // Under RestTemplate's default error handler, a 4xx or 5xx reply raises a client exception
        // here, so this method returns a body only for successful statuses.
        HttpEntity<String> response = getJobControlClient().postForEntity(
                url,
                new HttpEntity<String>(body, createJobControlHeaders()),
                String.class);
        return response.getBody();
    }

    private RestTemplate getJobControlClient() {
        // A new request factory and RestTemplate are built on every call; nothing is pooled or
        // reused between job submissions.
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(JOB_CONTROL_CONNECT_TIMEOUT_MS);
        requestFactory.setReadTimeout(JOB_CONTROL_READ_TIMEOUT_MS);
        return new RestTemplate(requestFactory);
    }

    private HttpHeaders createJobControlHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // Marks the body as JSON in UTF-8. Only the content type is set: no accept or auth headers
        // are added here.
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    private JSONObject buildScheduledPushExecuteRequestBody(
            AgentCoreBridgeScheduledPushExecuteRequest request) {
        JSONObject body = new JSONObject();
        // A null request produces an empty JSON object, which is still posted by both callers.
        if (request == null) {
            return body;
        }
        body.put("task_id", request.getTaskId());
        body.put("task_name", request.getTaskName());
        body.put("agent_id", request.getAgentId());
        body.put("execution_id", request.getExecutionId());
        body.put("task_prompt", request.getTaskPrompt());
        body.put("content_prompt", request.getContentPrompt());
        body.put("condition_prompt", request.getConditionPrompt());
        body.put("condition_enabled", request.getConditionEnabled());
        // When a run request bean is present it is converted with buildNativeRunRequest and wins;
        // otherwise the prebuilt getAgentRequest value is passed through unchanged.
        body.put("agent_request", request.getAgentRunRequest() == null
                ? request.getAgentRequest()
                : buildNativeRunRequest(request.getAgentRunRequest()));
        // Always present, as an empty array when there are no targets.
        body.put("targets", buildScheduledPushTargets(request.getTargets()));
        body.put("metadata", request.getMetadata());
        return body;
    }

    @Override
    public AgentCoreBridgeScheduledPushExecuteResult executeScheduledPush(AgentCoreBridgeScheduledPushExecuteRequest request) {
        // Same body as job submission but without the callback, sent with HttpRequestUtil and
        // parsed into an execute result.
        JSONObject body = buildScheduledPushExecuteRequestBody(request);
        String response = HttpRequestUtil.post(
                getUrl("/agent/scheduled-push/execute"),
                body.toJSONString()
        );
        AgentCoreBridgeResponse<AgentCoreBridgeScheduledPushExecuteResult> wrapper = parseResponse(response, AgentCoreBridgeScheduledPushExecuteResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    private JSONObject buildScheduledPushCallback(AgentCoreBridgeScheduledPushCallbackConfig callback) {
        JSONObject body = new JSONObject();
        // A missing callback yields an empty object rather than null, so callers always get a JSON
        // object.
        if (callback == null) {
            return body;
        }
        body.put("url", callback.getUrl());
        body.put("token", callback.getToken());
        body.put("metadata", callback.getMetadata());
        return body;
    }

    private JSONArray buildScheduledPushTargets(List<AgentCoreBridgeScheduledPushTarget> targets) {
        JSONArray array = new JSONArray();
        if (targets == null) {
            return array;
        }
        for (AgentCoreBridgeScheduledPushTarget target : targets) {
            // Null targets are skipped, so a list of [t1, null, t2] is sent as two items in the
            // same order.
            if (target == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("target_id", target.getTargetId());
            item.put("thread_id", target.getThreadId());
            item.put("query_id", target.getQueryId());
            item.put("task_name", target.getTaskName());
            item.put("metadata", target.getMetadata());
            array.add(item);
        }
        return array;
    }

    @Override
    public AgentCoreBridgeThreadDeleteResult deleteThread(String threadId) {
        // Sent as DELETE with an empty body; a blank reply gives null.
        String response = HttpRequestUtil.delete(getUrl("/agent/threads/" + encodePath(threadId)), "");
        AgentCoreBridgeResponse<AgentCoreBridgeThreadDeleteResult> wrapper = parseResponse(response, AgentCoreBridgeThreadDeleteResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public void cancelRun(String threadId) {
        // A null or blank thread id returns silently with no request.
        if (threadId == null || threadId.trim().isEmpty()) {
            return;
        }
        try {
            // This variant posts to the /agent path, which getUrl prefixes with /v1. The
            // three-argument overload uses the /api path with a run id instead.
            String url = getUrl("/agent/threads/" + encodePath(threadId) + "/runs/cancel");
            HttpRequestUtil.post(url,"");
            FineLoggerFactory.getLogger().info("Bridge run cancel requested, threadId={}", threadId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge run cancel failed, threadId={}", threadId, e);
        }
    }

    @Override
    public AgentCoreBridgeRunStream openRunStream(AgentCoreBridgeRunRequest request) {
        // Both a null request and a missing session id raise the same "threadId is required"
        // message, because the session id is used as the thread id.
        if (request == null || request.getSession() == null || StringUtils.isBlank(request.getSession().getSessionId())) {
            throw new IllegalArgumentException("threadId is required");
        }
        String threadId = request.getSession().getSessionId();
        HttpURLConnection connection = null;
        try {
            // The /api prefix means getUrl adds no /v1 segment. The POST branch of
            // openSseConnection enables output so the body can be written next.
            connection = openSseConnection("/api/threads/" + encodePath(threadId) + "/runs/stream", "POST", null);
            // The body must be written before getResponseCode, which is the call that sends the
            // request and waits for the status line.
            writeJson(connection, buildRunRequest(request));
            int responseCode = connection.getResponseCode();
            // On a non-2xx status the error body is read into the message. The
            // IllegalStateException then reaches the RuntimeException branch below, which
            // disconnects.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("AgentCoreBridge run stream failed, status=" + responseCode
                        + ", body=" + readResponse(connection));
            }
            AgentCoreBridgeRunStream stream = new AgentCoreBridgeRunStream();
            stream.setThreadId(threadId);
            // The run id is taken from the Content-Location header. For example,
            // "/api/threads/t1/runs/r9?x=1" gives "r9", and a missing header gives a null run id.
            stream.setRunId(resolveRunId(connection.getHeaderField("Content-Location")));
            // From here the caller owns the connection and the open input stream, and must close
            // them; this method no longer disconnects on success.
            stream.setConnection(connection);
            stream.setInputStream(connection.getInputStream());
            FineLoggerFactory.getLogger().info("AgentCoreBridge run stream opened, threadId={}, runId={}", threadId, stream.getRunId());
            return stream;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            FineLoggerFactory.getLogger().error(e, "AgentCoreBridge run stream request failed, threadId={}", threadId);
            throw new IllegalStateException("AgentCoreBridge run stream request failed", e);
        } catch (RuntimeException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    @Override
    public AgentCoreBridgeRunStream joinRunStream(String threadId, String runId, String lastEventId) {
        // Both ids are required here and a blank one throws, unlike the cancel methods, which
        // simply return.
        if (StringUtils.isBlank(threadId) || StringUtils.isBlank(runId)) {
            throw new IllegalArgumentException("threadId and runId are required");
        }
        HttpURLConnection connection = null;
        try {
            // A GET join. When lastEventId is non-blank it is trimmed and sent as Last-Event-ID,
            // so the server can resume after that event instead of from the start.
            connection = openSseConnection("/api/threads/" + encodePath(threadId)
                    + "/runs/" + encodePath(runId) + "/join", "GET", lastEventId);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("AgentCoreBridge join stream failed, status=" + responseCode
                        + ", body=" + readResponse(connection));
            }
            AgentCoreBridgeRunStream stream = new AgentCoreBridgeRunStream();
            stream.setThreadId(threadId);
            // The run id is the one passed in, not one read from a response header as
            // openRunStream does.
            stream.setRunId(runId);
            stream.setConnection(connection);
            stream.setInputStream(connection.getInputStream());
            FineLoggerFactory.getLogger().info("AgentCoreBridge run stream joined, threadId={}, runId={}, lastEventId={}",
                    threadId, runId, lastEventId);
            return stream;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            FineLoggerFactory.getLogger().error("AgentCoreBridge join stream request failed, threadId={}, runId={}",
                    threadId, runId, e);
            throw new IllegalStateException("AgentCoreBridge join stream request failed", e);
        } catch (RuntimeException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    @Override
    public void cancelRun(String threadId, String runId, String action) {
        // A missing thread or run id is a silent no-op rather than an error.
        if (StringUtils.isBlank(threadId) || StringUtils.isBlank(runId)) {
            return;
        }
        // A blank action defaults to "interrupt"; any other value is trimmed and URL-encoded into
        // the query.
        String cancelAction = StringUtils.isBlank(action) ? "interrupt" : action.trim();
        // The query string is built by hand, with wait=false always appended after the action. For
        // example, ids t1 and r9 with no action give
        // ".../runs/r9/cancel?action=interrupt&wait=false".
        String suffix = "/api/threads/" + encodePath(threadId) + "/runs/" + encodePath(runId)
                + "/cancel?action=" + encodeQuery(cancelAction) + "&wait=false";
        try {
            HttpRequestUtil.post(getUrl(suffix), "");
            FineLoggerFactory.getLogger().info("AgentCoreBridge run cancel requested, threadId={}, runId={}, action={}",
                    threadId, runId, cancelAction);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("AgentCoreBridge run cancel failed, threadId={}, runId={}", threadId, runId, e);
        }
    }

    @Override
    public AgentCoreBridgeArtifact getArtifactPreview(String threadId, String path, String userId) {
        try {
            return getArtifactPreview0(threadId, path, userId);
        } catch (AgentArtifactPreviewException e) {
            throw e;
        } catch (Exception e) {
            // Every other exception, including AgentArtifactNotFoundException and wrapped I/O
            // failures, goes to the shared connector exception handler. The lambda rethrows the
            // original exception through sneakyThrow, so the handler sees its real type rather
            // than a wrapper.
            return aiExceptionHandler.handleConnectorException(() -> {
                throw sneakyThrow(e);
            }, "agent_core_bridge get artifact failed");
        }

    }

    private AgentCoreBridgeArtifact getArtifactPreview0(String threadId, String path, String userId) {
        HttpURLConnection connection = null;
        try {
            // Builds the URL without the download flag, format, page or portable-HTML option; only
            // the normalized user id may be added as a query parameter.
            URL url = new URL(buildArtifactUrl(threadId, path, false, null, null, userId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            // Error mapping happens in order: first a recognised CSV-format code in the error
            // body, then 404 as not-found, then a generic IllegalStateException carrying status
            // and body.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                String body = readResponse(connection);
                AgentArtifactPreviewException previewException = parseArtifactPreviewException(responseCode, body);
                if (previewException != null) {
                    throw previewException;
                }
                if (responseCode == 404) {
                    throw new AgentArtifactNotFoundException("agent_core_bridge artifact not found, status=" + responseCode + ", body=" + body);
                }
                throw new IllegalStateException("agent_core_bridge get artifact failed, status=" + responseCode
                        + ", body=" + body);
            }
            AgentCoreBridgeArtifact artifact = new AgentCoreBridgeArtifact();
            // The whole artifact is buffered in memory, which is why the connection can be
            // disconnected in the finally block below.
            artifact.setContent(readBytes(connection.getInputStream()));
            artifact.setContentType(connection.getContentType());
            artifact.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            // The name comes from Content-Disposition when the header has one; otherwise it is the
            // last segment of the requested path.
            artifact.setFileName(resolveFileName(artifact.getContentDisposition(), path));
            return artifact;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge get artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge get artifact failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentCoreBridgeArtifactStream streamArtifact(String threadId, String path, String format, Integer page, String userId) {
        // Delegates with portableHtml = false, so the portableHtml query parameter is left out.
        return streamArtifact(threadId, path, format, page, userId, false);
    }

    @Override
    public AgentCoreBridgeArtifactStream streamArtifact(String threadId, String path, String format, Integer page, String userId,
                                                        boolean portableHtml) {
        HttpURLConnection connection = null;
        // Tracks whether the stream was handed over, so the finally block disconnects only on
        // failure.
        boolean success = false;
        try {
            URL url = new URL(buildArtifactUrl(threadId, path, true, format, page, userId, portableHtml));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            FineLoggerFactory.getLogger().info("AgentCoreBridge stream artifact response, threadId={}, path={}, targetPath={}, status={}",
                    threadId, path, url.getPath(), responseCode);
            // On a non-2xx status the error stream is returned instead of throwing. Callers must
            // check the status code stored below before treating the content as the artifact.
            InputStream responseStream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            AgentCoreBridgeArtifactStream artifactStream = new AgentCoreBridgeArtifactStream();
            // The wrapper disconnects the connection when the caller closes the returned stream,
            // so closing it is the caller's duty.
            artifactStream.setInputStream(createConnectionManagedStream(connection, responseStream));
            artifactStream.setContentType(connection.getContentType());
            artifactStream.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            artifactStream.setFileName(resolveFileName(artifactStream.getContentDisposition(), path));
            artifactStream.setStatusCode(responseCode);
            // Set only after every step that could throw, so any earlier failure leaves success
            // false and the finally block disconnects.
            success = true;
            return artifactStream;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge stream artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge stream artifact failed", e);
        } finally {
            if (!success && connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentArtifactContentDTO saveArtifactContent(String threadId, String path, String content, String contentType, String userId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildArtifactSaveUrl(threadId, path, userId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject body = new JSONObject();
            // A null content is sent as an empty string, and a blank content type is sent as null.
            body.put("content", content == null ? "" : content);
            body.put("content_type", StringUtils.trimToNull(contentType));
            writeJson(connection, body);

            int responseCode = connection.getResponseCode();
            // The reply is read before the status check so that a failure message can include the
            // error body.
            String response = readResponse(connection);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge save artifact failed, status=" + responseCode + ", body=" + response);
            }
            // Only content_type and file_name are read from the reply; any other fields in it are
            // ignored.
            JSONObject payload = JSON.parseObject(response);
            AgentArtifactContentDTO dto = new AgentArtifactContentDTO();
            dto.setContentType(payload.getString("content_type"));
            dto.setFileName(payload.getString("file_name"));
            return dto;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge save artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge save artifact failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public JSONObject installSkill(String threadId, String path, String creatorId, boolean overwrite, String userId) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildArtifactInstallUrl(threadId, path, userId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            JSONObject body = new JSONObject();
            // The creator id goes through CustomSkillCreatorIdUtil before being sent; overwrite
            // decides whether an existing skill may be replaced.
            body.put("creatorId", CustomSkillCreatorIdUtil.normalizeForAi(creatorId));
            body.put("overwrite", overwrite);
            writeJson(connection, body);

            int responseCode = connection.getResponseCode();
            String response = readResponse(connection);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge install skill artifact failed, status="
                        + responseCode + ", body=" + response);
            }
            // The raw parsed reply is returned without unwrapping any envelope, unlike
            // uploadPptxTemplate.
            return JSON.parseObject(response);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge install skill artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge install skill artifact failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public JSONObject uploadPptxTemplate(String agentName,
                                         String fileName,
                                         byte[] fileBytes,
                                         String templateId,
                                         String templateName,
                                         PptxTemplateFillSkillCustomConfig customConfig) {
        // An empty file is rejected before any connection is opened, just as a null one is.
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        try {
            // The boundary includes the current time in milliseconds. The file bytes are not
            // scanned for it, so it is assumed not to occur inside them.
            String boundary = "----FineAIPptxTemplate" + System.currentTimeMillis();
            URL url = new URL(getUrl(buildPptxTemplateParsePath(agentName)));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The multipart body is built fully in memory, so Content-Length can be set exactly
            // before the output stream is opened.
            byte[] body = buildPptxTemplateUploadBody(boundary, fileName, fileBytes, templateId, templateName, customConfig);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            String response = readResponse(connection);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge pptx template upload failed, status="
                        + responseCode + ", body=" + response);
            }
            // Returns the "data" object of the reply, or an empty JSONObject when the reply or its
            // data is missing, never null.
            return parseResponseData(response);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge pptx template upload failed, agentName={}, fileName={}",
                    agentName, fileName, e);
            throw new IllegalStateException("agent_core_bridge pptx template upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public ResourceLibraryThumbnailResult generateLibraryThumbnail(String fileType,
                                                                   String fileName,
                                                                   String contentType,
                                                                   byte[] fileBytes,
                                                                   int targetWidth,
                                                                   int targetHeight) {
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        try {
            String boundary = "----FineAILibraryThumbnail" + System.currentTimeMillis();
            URL url = new URL(getUrl("/agent/internal/library/thumbnail"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Asks for PNG, JPEG or JSON. Only an image content type is accepted as success below.
            connection.setRequestProperty("Accept", "image/png,image/jpeg,application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            byte[] body = buildLibraryThumbnailBody(boundary, fileType, fileName, contentType, fileBytes, targetWidth, targetHeight);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            ResourceLibraryThumbnailResult result = new ResourceLibraryThumbnailResult();
            // HTTP 204 is not an error: it marks a fallback result with no bytes and no content
            // type, and the caller is left to handle it.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                result.setFallback(true);
                return result;
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge library thumbnail failed, status="
                        + responseCode + ", body=" + readResponse(connection));
            }
            String responseContentType = connection.getContentType();
            // Any non-image content type on a 2xx reply still fails. For example, "image/png"
            // passes and "application/json" throws, and the check is case-insensitive.
            if (StringUtils.isBlank(responseContentType) || !responseContentType.toLowerCase(java.util.Locale.ROOT).startsWith("image/")) {
                throw new IllegalStateException("agent_core_bridge library thumbnail returned unsupported contentType="
                        + responseContentType + ", body=" + readResponse(connection));
            }
            result.setContentType(responseContentType);
            // The image is buffered in memory. The finally block then disconnects.
            result.setBytes(readBytes(connection.getInputStream()));
            return result;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library thumbnail failed, fileName={}", fileName, e);
            throw new IllegalStateException("agent_core_bridge library thumbnail failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public ResourceLibraryReadableResult generateLibraryReadable(String fileName,
                                                                 String contentType,
                                                                 byte[] fileBytes) {
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        try {
            String boundary = "----FineAILibraryReadable" + System.currentTimeMillis();
            URL url = new URL(getUrl("/agent/internal/library/readable"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            byte[] body = buildLibraryReadableBody(boundary, fileName, contentType, fileBytes);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            String response = readResponse(connection);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge library readable failed, status="
                        + responseCode + ", body=" + response);
            }
            // The readable fields are read from the unwrapped data using camelCase keys. Missing
            // keys become null fields.
            JSONObject payload = parseResponseData(response);
            ResourceLibraryReadableResult result = new ResourceLibraryReadableResult();
            result.setFileName(payload.getString("fileName"));
            result.setContentType(payload.getString("contentType"));
            result.setContent(payload.getString("content"));
            result.setSourceContentType(payload.getString("sourceContentType"));
            return result;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library readable failed, fileName={}", fileName, e);
            throw new IllegalStateException("agent_core_bridge library readable failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentCoreBridgeArtifactStream streamLibraryPreview(String fileName,
                                                              String contentType,
                                                              byte[] fileBytes,
                                                              String format,
                                                              Integer page,
                                                              String previewCacheKey) {
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            String boundary = "----FineAILibraryPreview" + System.currentTimeMillis();
            URL url = new URL(getUrl("/agent/internal/library/preview"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Several result types are accepted. The method returns the response stream as is, so
            // the caller interprets the content type.
            connection.setRequestProperty("Accept", "application/json,application/pdf,image/png,application/zip");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            byte[] body = buildLibraryPreviewBody(boundary, fileName, contentType, fileBytes, format, page, previewCacheKey);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            // Same handling as streamArtifact: on a non-2xx status the error stream is returned
            // with its status code, instead of throwing.
            InputStream responseStream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            AgentCoreBridgeArtifactStream stream = new AgentCoreBridgeArtifactStream();
            stream.setStatusCode(responseCode);
            stream.setContentType(connection.getContentType());
            stream.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            // With no Content-Disposition filename, the name falls back to the last segment of the
            // given file name.
            stream.setFileName(resolveFileName(stream.getContentDisposition(), fileName));
            // Ownership passes to the caller here, and closing the stream disconnects.
            stream.setInputStream(createConnectionManagedStream(connection, responseStream));
            success = true;
            return stream;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library preview failed, fileName={}", fileName, e);
            throw new IllegalStateException("agent_core_bridge library preview failed", e);
        } finally {
            if (!success && connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentCoreBridgeArtifactStream streamLibraryPreviewCache(String fileName,
                                                                   String format,
                                                                   Integer page,
                                                                   String previewCacheKey) {
        // The cache key is mandatory because this call sends no file bytes; it reads a preview
        // cached earlier under that key.
        if (StringUtils.isBlank(previewCacheKey)) {
            throw new IllegalArgumentException("previewCacheKey is required");
        }
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            URL url = new URL(getUrl("/agent/internal/library/preview/cache/stream"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json,application/pdf,image/png,application/zip");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // A JSON body rather than multipart. Null format or page values are put into the
            // object as they are.
            JSONObject body = new JSONObject();
            body.put("fileName", fileName);
            body.put("format", format);
            body.put("page", page);
            body.put("previewCacheKey", previewCacheKey);
            byte[] requestBytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(requestBytes);
            }
            int responseCode = connection.getResponseCode();
            InputStream responseStream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            AgentCoreBridgeArtifactStream stream = new AgentCoreBridgeArtifactStream();
            stream.setStatusCode(responseCode);
            stream.setContentType(connection.getContentType());
            stream.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            stream.setFileName(resolveFileName(stream.getContentDisposition(), fileName));
            stream.setInputStream(createConnectionManagedStream(connection, responseStream));
            success = true;
            return stream;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library preview cache failed, fileName={}", fileName, e);
            throw new IllegalStateException("agent_core_bridge library preview cache failed", e);
        } finally {
            if (!success && connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void clearLibraryPreviewCache(String previewCachePrefix) {
        if (StringUtils.isBlank(previewCachePrefix)) {
            throw new IllegalArgumentException("previewCachePrefix is required");
        }
        JSONObject body = new JSONObject();
        body.put("previewCachePrefix", previewCachePrefix);
        // The reply is ignored: success is assumed unless HttpRequestUtil throws.
        HttpRequestUtil.post(getUrl("/agent/internal/library/preview/cache/clear"),
                body.toJSONString());
    }

    @Override
    public void promoteLibraryPreviewCache(String fileId, String sessionId, int revision) {
        // Both ids are checked before the body is built. Revision is a primitive, so it is always
        // sent, even when it is 0.
        if (StringUtils.isBlank(fileId)) {
            throw new IllegalArgumentException("fileId is required");
        }
        if (StringUtils.isBlank(sessionId)) {
            throw new IllegalArgumentException("sessionId is required");
        }
        JSONObject body = new JSONObject();
        body.put("fileId", fileId);
        body.put("sessionId", sessionId);
        body.put("revision", revision);
        HttpRequestUtil.post(getUrl("/agent/internal/library/preview/cache/promote"),
                body.toJSONString());
    }

    @Override
    public ResourceLibraryWorkingCopyResult syncLibraryWorkingCopy(String fileId,
                                                                   String sessionId,
                                                                   String fileName,
                                                                   String contentType,
                                                                   int revision,
                                                                   byte[] fileBytes) {
        // Same empty-file rule as the other library uploads.
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        try {
            String boundary = "----FineAILibraryWorkingCopy" + System.currentTimeMillis();
            URL url = new URL(getUrl("/agent/internal/library/working/copy/sync"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            byte[] body = buildLibraryWorkingCopySyncBody(boundary, fileId, sessionId, fileName, contentType, revision, fileBytes);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int responseCode = connection.getResponseCode();
            String response = readResponse(connection);
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge library working copy sync failed, status="
                        + responseCode + ", body=" + response);
            }
            // The sync reply carries metadata only, so the result's bytes are null. Use
            // getLibraryWorkingCopy to fetch the content.
            return toWorkingCopyResult(parseResponseData(response), null);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library working copy sync failed, fileId={}, sessionId={}", fileId, sessionId, e);
            throw new IllegalStateException("agent_core_bridge library working copy sync failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public ResourceLibraryWorkingCopyResult getLibraryWorkingCopy(String fileId, String sessionId) {
        HttpURLConnection connection = null;
        try {
            // The query is built by hand with encodeQuery, so a space in an id becomes %20 rather
            // than '+'.
            URL url = new URL(getUrl("/agent/internal/library/working/copy/file?fileId=" + encodeQuery(fileId)
                    + "&sessionId=" + encodeQuery(sessionId)));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/octet-stream,application/json");
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge library working copy read failed, status="
                        + responseCode + ", body=" + readResponse(connection));
            }
            ResourceLibraryWorkingCopyResult result = new ResourceLibraryWorkingCopyResult();
            result.setFileId(fileId);
            result.setSessionId(sessionId);
            // The working copy metadata is read from custom response headers, not from a JSON
            // body.
            result.setWorkingCopyDir(connection.getHeaderField("X-Working-Copy-Dir"));
            result.setWorkingCopyPath(connection.getHeaderField("X-Working-Copy-Path"));
            // A reply without a Content-Disposition filename raises IllegalStateException. That is
            // not an IOException, so it propagates unwrapped, and the finally block still
            // disconnects.
            result.setFileName(requireFileNameFromDisposition(connection.getHeaderField("Content-Disposition")));
            result.setContentType(connection.getContentType());
            result.setChecksum(connection.getHeaderField("X-Working-Copy-Checksum"));
            // Boolean.valueOf is true only for "true" ignoring case, so a missing or other header
            // value reads as false.
            result.setDirty(Boolean.valueOf(connection.getHeaderField("X-Working-Copy-Dirty")));
            // The file is read last, after all headers, and buffered fully in memory.
            result.setBytes(readBytes(connection.getInputStream()));
            return result;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library working copy read failed, fileId={}, sessionId={}", fileId, sessionId, e);
            throw new IllegalStateException("agent_core_bridge library working copy read failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentCoreBridgeArtifactStream streamLibraryWorkingCopyPreview(String fileId,
                                                                         String sessionId,
                                                                         String format,
                                                                         Integer page) {
        HttpURLConnection connection = null;
        boolean success = false;
        try {
            // fileId and sessionId are always present in the query, while format and page are
            // added only when given.
            StringBuilder path = new StringBuilder("/agent/internal/library/working/copy/preview?fileId=")
                    .append(encodeQuery(fileId))
                    .append("&sessionId=")
                    .append(encodeQuery(sessionId));
            if (StringUtils.isNotBlank(format)) {
                path.append("&format=").append(encodeQuery(format));
            }
            if (page != null) {
                path.append("&page=").append(page);
            }
            URL url = new URL(getUrl(path.toString()));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json,application/pdf,image/png,application/zip,*/*");
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            InputStream responseStream = responseCode >= 200 && responseCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            AgentCoreBridgeArtifactStream stream = new AgentCoreBridgeArtifactStream();
            stream.setStatusCode(responseCode);
            stream.setContentType(connection.getContentType());
            stream.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            // When the server gives no filename, the fixed fallback "resource-file" is used, since
            // no caller path is available here.
            stream.setFileName(resolveFileName(stream.getContentDisposition(), "resource-file"));
            stream.setInputStream(createConnectionManagedStream(connection, responseStream));
            success = true;
            return stream;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge library working copy preview failed, fileId={}, sessionId={}", fileId, sessionId, e);
            throw new IllegalStateException("agent_core_bridge library working copy preview failed", e);
        } finally {
            if (!success && connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public byte[] getPptxTemplateRevisionAsset(String agentName,
                                               String revisionId,
                                               String assetPath) {
        // assetPath is checked before revisionId, so when both are blank the assetPath message is
        // the one raised.
        if (StringUtils.isBlank(assetPath)) {
            throw new IllegalArgumentException("assetPath is required");
        }
        if (StringUtils.isBlank(revisionId)) {
            throw new IllegalArgumentException("revisionId is required");
        }
        HttpURLConnection connection = null;
        try {
            // The revision id goes into the path and the asset path into the query. See
            // buildPptxTemplateRevisionAssetUrl.
            URL url = new URL(buildPptxTemplateRevisionAssetUrl(agentName, revisionId, assetPath));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("agent_core_bridge pptx template revision asset read failed, status="
                        + responseCode + ", body=" + readResponse(connection));
            }
            // Returns the raw asset bytes. Content type and file name are not kept.
            return readBytes(connection.getInputStream());
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("agent_core_bridge pptx template revision asset read failed, agentName={}, revisionId={}, assetPath={}",
                    agentName, revisionId, assetPath, e);
            throw new IllegalStateException("agent_core_bridge pptx template revision asset read failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public AgentCoreBridgeUserMemory getUserMemory(String agentName, String userId) {
        // buildUserAgentMemoryUrl rejects a blank agent name or user id before any request is
        // sent.
        String response = HttpRequestUtil.get(buildUserAgentMemoryUrl(agentName, userId));
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemory> wrapper = parseResponse(response, AgentCoreBridgeUserMemory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemory createUserMemoryFact(String agentName, String userId, AgentCoreBridgeUserMemoryFactRequest request) {
        String response = HttpRequestUtil.post(buildUserAgentMemoryUrl(agentName, userId, "/facts"), ConversationMapper.write(request));
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemory> wrapper = parseResponse(response, AgentCoreBridgeUserMemory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemory updateUserMemoryFact(String agentName, String userId, String factId, AgentCoreBridgeUserMemoryFactRequest request) {
        // The fact id uses encodePathSegment rather than encodePath, so a '/' inside it is sent as
        // %2F instead of being removed.
        String response = HttpRequestUtil.post(buildUserAgentMemoryUrl(agentName, userId, "/facts/" + encodePathSegment(factId)), ConversationMapper.write(request));
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemory> wrapper = parseResponse(response, AgentCoreBridgeUserMemory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemory updateUserMemorySummaries(String agentName, String userId, AgentCoreBridgeUserMemorySummariesRequest request) {
        String response = HttpRequestUtil.post(buildUserAgentMemoryUrl(agentName, userId, "/summaries"), ConversationMapper.write(request));
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemory> wrapper = parseResponse(response, AgentCoreBridgeUserMemory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemory deleteUserMemoryFact(String agentName, String userId, String factId, AgentCoreBridgeUserMemoryFactRequest request) {
        // Deletion is a POST to a ".../delete" sub-path carrying the request body, not an HTTP
        // DELETE.
        String response = HttpRequestUtil.post(buildUserAgentMemoryUrl(agentName, userId, "/facts/" + encodePathSegment(factId) + "/delete"), ConversationMapper.write(request));
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemory> wrapper = parseResponse(response, AgentCoreBridgeUserMemory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemoryClearResult clearUserAgentMemory(String agentName, String userId) {
        // Clears one agent's memory for the user, posting an empty body.
        String response = HttpRequestUtil.post(buildUserAgentMemoryUrl(agentName, userId, "/clear"), "");
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemoryClearResult> wrapper = parseResponse(response, AgentCoreBridgeUserMemoryClearResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeUserMemoryClearResult clearUserAllAgentMemories(String userId) {
        // Clears the memory of all agents for one user. The user id is required and normalized
        // exactly as for the per-agent calls.
        StringBuilder builder = new StringBuilder(getUrl("/agent/memories/clear"));
        appendQueryParam(builder, false, "userId", normalizeRequiredBridgeUserId(userId));
        String response = HttpRequestUtil.post(builder.toString(), "");
        AgentCoreBridgeResponse<AgentCoreBridgeUserMemoryClearResult> wrapper = parseResponse(response, AgentCoreBridgeUserMemoryClearResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    private String buildUserAgentMemoryUrl(String agentName, String userId) {
        return buildUserAgentMemoryUrl(agentName, userId, "");
    }

    /**
     * The agent name is normalized to lower case and hyphens before encoding. For example, agent
     * "Sales Bot" and user "User 01" with suffix "/facts" give
     * "/v1/agent/memories/agents/sales-bot/facts?userId=user-01".
     */
    private String buildUserAgentMemoryUrl(String agentName, String userId, String pathSuffix) {
        if (StringUtils.isBlank(agentName)) {
            throw new IllegalArgumentException("agentName is required");
        }
        // A null suffix is treated as none, so the two-argument overload addresses the memory root
        // itself.
        String suffix = pathSuffix == null ? "" : pathSuffix;
        String normalizedAgentName = normalizeBridgeIdentifier(agentName, "agent");
        StringBuilder builder = new StringBuilder(getUrl("/agent/memories/agents/" + encodePath(normalizedAgentName) + suffix));
        appendQueryParam(builder, false, "userId", normalizeRequiredBridgeUserId(userId));
        return builder.toString();
    }

    private String buildPptxTemplateParsePath(String agentName) {
        if (StringUtils.isBlank(agentName)) {
            throw new IllegalArgumentException("agentName is required");
        }
        // Same normalization as the memory URLs, so "My Agent" becomes
        // "/agent/agents/my-agent/pptx/template/parse".
        return "/agent/agents/" + encodePath(normalizeBridgeIdentifier(agentName, "agent")) + "/pptx/template/parse";
    }

    private String buildPptxTemplateAssetPath(String agentName) {
        if (StringUtils.isBlank(agentName)) {
            throw new IllegalArgumentException("agentName is required");
        }
        return "/agent/agents/" + encodePath(normalizeBridgeIdentifier(agentName, "agent")) + "/pptx/template-assets";
    }

    /**
     * For example, agent "deck", revision "r 1" and asset "media/a.png" give
     * ".../agents/deck/pptx/template-assets/r%201/asset?path=media%2Fa.png".
     */
    private String buildPptxTemplateRevisionAssetUrl(String agentName, String revisionId, String assetPath) {
        return getUrl(buildPptxTemplateAssetPath(agentName) + "/"
                + encodePathSegment(revisionId) + "/asset?path=" + encodeQuery(assetPath));
    }

    private byte[] buildPptxTemplateUploadBody(String boundary,
                                               String fileName,
                                               byte[] fileBytes,
                                               String templateId,
                                               String templateName,
                                               PptxTemplateFillSkillCustomConfig customConfig) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Parts are written in this order. writeMultipartText leaves out any part with a blank
        // value, so a missing template id or config adds no field at all.
        writeMultipartText(output, boundary, "template_id", templateId);
        writeMultipartText(output, boundary, "template_name", templateName);
        writeMultipartText(output, boundary, "existing_config",
                customConfig == null ? null : CopilotUtils.write(customConfig));
        // Uses the overload that labels the file part with the presentation MIME type.
        writeMultipartFile(output, boundary, "file", fileName, fileBytes);
        // The closing delimiter starts with CRLF because writeMultipartFile ends right after the
        // raw bytes; that CRLF ends the file part.
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

    private byte[] buildLibraryThumbnailBody(String boundary,
                                             String fileType,
                                             String fileName,
                                             String contentType,
                                             byte[] fileBytes,
                                             int targetWidth,
                                             int targetHeight) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeMultipartText(output, boundary, "fileType", fileType);
        writeMultipartText(output, boundary, "fileName", fileName);
        writeMultipartText(output, boundary, "contentType", contentType);
        // The sizes are primitives turned into strings, so they are never blank and always sent,
        // even as "0".
        writeMultipartText(output, boundary, "targetWidth", String.valueOf(targetWidth));
        writeMultipartText(output, boundary, "targetHeight", String.valueOf(targetHeight));
        writeMultipartFile(output, boundary, "file", fileName, fileBytes,
                StringUtils.isBlank(contentType) ? "application/octet-stream" : contentType);
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

    private byte[] buildLibraryPreviewBody(String boundary,
                                           String fileName,
                                           String contentType,
                                           byte[] fileBytes,
                                           String format,
                                           Integer page,
                                           String previewCacheKey) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeMultipartText(output, boundary, "fileName", fileName);
        writeMultipartText(output, boundary, "contentType", contentType);
        writeMultipartText(output, boundary, "format", format);
        // A null page is mapped to null and so left out, rather than being sent as the text
        // "null".
        writeMultipartText(output, boundary, "page", page == null ? null : String.valueOf(page));
        writeMultipartText(output, boundary, "previewCacheKey", previewCacheKey);
        writeMultipartFile(output, boundary, "file", fileName, fileBytes,
                StringUtils.isBlank(contentType) ? "application/octet-stream" : contentType);
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

    private byte[] buildLibraryWorkingCopySyncBody(String boundary,
                                                   String fileId,
                                                   String sessionId,
                                                   String fileName,
                                                   String contentType,
                                                   int revision,
                                                   byte[] fileBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeMultipartText(output, boundary, "fileId", fileId);
        writeMultipartText(output, boundary, "sessionId", sessionId);
        writeMultipartText(output, boundary, "fileName", fileName);
        writeMultipartText(output, boundary, "contentType", contentType);
        writeMultipartText(output, boundary, "revision", String.valueOf(revision));
        writeMultipartFile(output, boundary, "file", fileName, fileBytes,
                StringUtils.isBlank(contentType) ? "application/octet-stream" : contentType);
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

    private byte[] buildLibraryReadableBody(String boundary,
                                            String fileName,
                                            String contentType,
                                            byte[] fileBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        writeMultipartText(output, boundary, "fileName", fileName);
        writeMultipartText(output, boundary, "contentType", contentType);
        writeMultipartFile(output, boundary, "file", fileName, fileBytes,
                StringUtils.isBlank(contentType) ? "application/octet-stream" : contentType);
        output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return output.toByteArray();
    }

    /**
     * The JSON values are read with camelCase keys. A missing "dirty" key leaves a null Boolean,
     * and the bytes are whatever the caller passes in.
     */
    private ResourceLibraryWorkingCopyResult toWorkingCopyResult(JSONObject payload, byte[] bytes) {
        ResourceLibraryWorkingCopyResult result = new ResourceLibraryWorkingCopyResult();
        result.setFileId(payload.getString("fileId"));
        result.setSessionId(payload.getString("sessionId"));
        result.setFileName(payload.getString("fileName"));
        result.setContentType(payload.getString("contentType"));
        result.setWorkingCopyDir(payload.getString("workingCopyDir"));
        result.setWorkingCopyPath(payload.getString("workingCopyPath"));
        result.setChecksum(payload.getString("checksum"));
        result.setDirty(payload.getBoolean("dirty"));
        result.setBytes(bytes);
        return result;
    }

    private void writeMultipartText(ByteArrayOutputStream output,
                                    String boundary,
                                    String name,
                                    String value) throws IOException {
        // A blank value writes nothing, not even the part header, so the server sees the field as
        // absent rather than as empty.
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Each text part is a delimiter line, a Content-Disposition header, a blank line, the
        // UTF-8 value and a trailing CRLF.
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private void writeMultipartFile(ByteArrayOutputStream output,
                                    String boundary,
                                    String name,
                                    String fileName,
                                    byte[] fileBytes) throws IOException {
        // Defaults the file part's content type to the presentation MIME type.
        writeMultipartFile(output, boundary, name, fileName, fileBytes,
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    private void writeMultipartFile(ByteArrayOutputStream output,
                                    String boundary,
                                    String name,
                                    String fileName,
                                    byte[] fileBytes,
                                    String contentType) throws IOException {
        // A blank file name becomes "template.pptx" for every upload that uses this method,
        // including library files; other names are trimmed.
        String resolvedFileName = StringUtils.isBlank(fileName) ? "template.pptx" : fileName.trim();
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + resolvedFileName + "\"\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // A blank content type falls back to application/octet-stream.
        output.write(("Content-Type: " + (StringUtils.isBlank(contentType)
                ? "application/octet-stream" : contentType) + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // No CRLF follows the bytes; each body builder writes it as the first part of the closing
        // delimiter.
        output.write(fileBytes);
    }

    private HttpURLConnection openStreamConnection() throws IOException {
        URL url = new URL(getUrl("/agent/runs/stream"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Shared setup for server-sent-event requests: event-stream accept, no caching and the shared
     * timeouts.
     */
    private HttpURLConnection openSseConnection(String suffix, String method, String lastEventId) throws IOException {
        URL url = new URL(getUrl(suffix));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Last-Event-ID is sent only when non-blank and is trimmed, which lets a joined stream
        // resume after that event.
        if (StringUtils.isNotBlank(lastEventId)) {
            connection.setRequestProperty("Last-Event-ID", lastEventId.trim());
        }
        // Output and the JSON content type are enabled only for POST. A GET join never writes a
        // body.
        if ("POST".equals(connection.getRequestMethod())) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);
        return connection;
    }

    private void closeSseStreamQuietly(AgentCoreBridgeSseStream stream) {
        try {
            // Used on failure paths, where a close error is logged instead of replacing the
            // original exception.
            stream.close();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("AgentCoreBridge SSE stream close failed", e);
        }
    }

    private JSONObject buildRunRequest(AgentCoreBridgeRunRequest request) {
        AgentBean agentBean = request.getAgentBean();
        AgentInput input = request.getInput();
        AgentSession session = request.getSession();
        JSONObject body = new JSONObject();
        // assistant_id comes from the agent id, normalized. With no agent bean it becomes "agent-"
        // plus a random UUID, which is different on every call.
        body.put("assistant_id", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        if (agentBean != null) {
            // An agent config is inlined only when an agent bean is present, and is built with the
            // resolved user name.
            body.put("agent_config", buildInlineAgentConfig(agentBean, resolveFineUserName(session), input));
        }
        body.put("input", buildRunInput(input));
        body.put("context", buildRunContext(agentBean, input, session, request.getThinkingEnabled(),
                request.getPlanMode(), request.getRunScene()));
        body.put("config", buildRunConfig(session, agentBean, input));
        // Metadata carries the session, query and agent ids in camelCase, unlike the snake_case
        // keys elsewhere in the body.
        body.put("metadata", buildRunMetadata(request));
        // The flag is added only when true; otherwise the key is left out entirely.
        if (request.isContinueFromCheckpoint()) {
            body.put("continue_from_checkpoint", Boolean.TRUE);
        }
        // solberix_address is added at the top level and again in context and configurable, each
        // time only when configured and non-empty.
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solbeRixAddress)) {
            body.put("solberix_address", solbeRixAddress);
        }
        // Fixed stream settings sent with every run: three stream modes, no subgraph events, the
        // run continues if the client disconnects, it is kept after completion, and concurrent
        // runs on the thread are rejected.
        JSONArray streamMode = new JSONArray();
        streamMode.add("values");
        streamMode.add("messages");
        streamMode.add("custom");
        body.put("stream_mode", streamMode);
        body.put("stream_subgraphs", Boolean.FALSE);
        body.put("on_disconnect", "continue");
        body.put("on_completion", "keep");
        body.put("multitask_strategy", "reject");

        // MCP headers are added only when both a user id and a non-blank agent id exist, since
        // buildMcpHeaders trims both.
        String userId = resolveMcpUserId(input, session);
        if (StringUtils.isNotBlank(userId)
                && agentBean != null && StringUtils.isNotBlank(agentBean.getId())) {
            body.put("mcp_headers", buildMcpHeaders(userId, agentBean, request.getRunScene()));
        }
        return body;
    }

    /**
     * A flatter run body used inside scheduled push requests. It has a single message string and
     * thread id in place of the input, config, metadata and stream settings of buildRunRequest.
     */
    private JSONObject buildNativeRunRequest(AgentCoreBridgeRunRequest request) {
        AgentBean agentBean = request.getAgentBean();
        AgentInput input = request.getInput();
        AgentSession session = request.getSession();
        JSONObject body = new JSONObject();
        // A null input or blank query is sent as an empty message string, never null.
        body.put("message", input == null || StringUtils.isBlank(input.getQuery()) ? "" : input.getQuery());
        body.put("thread_id", session == null ? null : session.getSessionId());
        body.put("context", buildRunContext(agentBean, input, session, request.getThinkingEnabled(),
                request.getPlanMode(), request.getRunScene()));
        if (request.isContinueFromCheckpoint()) {
            body.put("continue_from_checkpoint", Boolean.TRUE);
        }
        if (agentBean != null) {
            body.put("agent_config", buildInlineAgentConfig(agentBean, resolveFineUserName(session), input));
        }
        String userId = resolveMcpUserId(input, session);
        if (StringUtils.isNotBlank(userId)
                && agentBean != null && StringUtils.isNotBlank(agentBean.getId())) {
            body.put("mcp_headers", buildMcpHeaders(userId, agentBean, request.getRunScene()));
        }
        // Files are attached only when the list is non-empty.
        if (input != null && input.getFiles() != null && !input.getFiles().isEmpty()) {
            body.put("files", input.getFiles());
        }
        return body;
    }

    /**
     * Builds the input with at most one user message. A null input, or one with no query, files,
     * resources or quotes, gives {"messages": []}.
     */
    private JSONObject buildRunInput(AgentInput input) {
        JSONObject root = new JSONObject();
        JSONArray messages = new JSONArray();
        if (input == null) {
            root.put("messages", messages);
            return root;
        }

        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", StringUtils.isBlank(input.getQuery()) ? "" : input.getQuery());
        // Resources and quotes are pulled from the input parameters by the chat support helpers.
        // Their results are used without null checks below.
        List<Map<String, Object>> resources = AgentChatBiResourceSupport.extractPublicResources(input.getParameters());
        List<Map<String, Object>> quotes = AgentChatQuoteSupport.extractPublicQuotes(input.getParameters());
        boolean hasFiles = input.getFiles() != null && !input.getFiles().isEmpty();
        boolean hasContent = StringUtils.isNotBlank(input.getQuery());
        if (!hasContent && !hasFiles && resources.isEmpty() && quotes.isEmpty()) {
            root.put("messages", messages);
            return root;
        }
        // The extra data is attached only when it exists. For example, a blank query with one file
        // gives a message with content "" and additional_kwargs.files holding that file.
        if (hasFiles || !resources.isEmpty() || !quotes.isEmpty()) {
            JSONObject additional = new JSONObject();
            if (hasFiles) {
                additional.put("files", input.getFiles());
            }
            if (!resources.isEmpty()) {
                additional.put("resources", resources);
            }
            if (!quotes.isEmpty()) {
                additional.put("quotes", quotes);
            }
            message.put("additional_kwargs", additional);
        }
        messages.add(message);

        root.put("messages", messages);
        // The files also go at the root of the input, beside the message. The input != null test
        // is always true here because null returned earlier.
        if (input != null && input.getFiles() != null && !input.getFiles().isEmpty()) {
            root.put("files", input.getFiles());
        }
        return root;
    }

    /**
     * Builds the per-run context shared by both run body shapes. Ids are normalized, and optional
     * values fall back to fixed defaults.
     */
    private JSONObject buildRunContext(AgentBean agentBean, AgentInput input, AgentSession session,
                                       Boolean thinkingEnabled, Boolean planMode, AgentRunScene runScene) {
        JSONObject context = new JSONObject();
        context.put("agent_name", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        context.put("locale", resolveLocaleString(session));
        // The user id is chosen by resolveMcpUserId, input first and then session. With neither,
        // it becomes "user-" plus a random UUID.
        context.put("user_id", normalizeBridgeIdentifier(resolveMcpUserId(input, session), "user"));
        // A null thinking or plan flag defaults to true. Subagents are always off, and the
        // recursion limit is fixed at 10000.
        context.put("thinking_enabled", resolveThinkingEnabled(thinkingEnabled));
        context.put("plan_mode", resolvePlanMode(planMode));
        context.put("subagent_enabled", Boolean.FALSE);
        context.put("recursion_limit", 10000);
        String fineUserName = resolveFineUserName(session);
        if (StringUtils.isNotEmpty(fineUserName)) {
            context.put("current_bi_user_name", fineUserName);
        }
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solbeRixAddress)) {
            context.put("solberix_address", solbeRixAddress);
        }
        Map<String, Object> parameters = input == null ? null : input.getParameters();
        // Preview runs copy the parameters into a new map and add skip_memory_write = true, so the
        // caller's map is not changed.
        if (AgentRunScene.PREVIEW == runScene) {
            parameters = parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters);
            parameters.put("skip_memory_write", Boolean.TRUE);
        }
        // Parameters are sent only when non-empty. In preview they always are, because of the flag
        // added above.
        if (parameters != null && !parameters.isEmpty()) {
            context.put("parameters", parameters);
        }
        return context;
    }

    private Boolean resolveThinkingEnabled(Boolean thinkingEnabled) {
        return thinkingEnabled == null ? Boolean.TRUE : thinkingEnabled;
    }

    private Boolean resolvePlanMode(Boolean planMode) {
        return planMode == null ? Boolean.TRUE : planMode;
    }

    private JSONObject buildRunConfig(AgentSession session, AgentBean agentBean, AgentInput input) {
        JSONObject config = new JSONObject();
        JSONObject configurable = new JSONObject();
        // configurable repeats the thread, agent and user ids. Each id is normalized again, so a
        // missing agent or user id gets a new random value here too.
        configurable.put("thread_id", session == null ? null : session.getSessionId());
        configurable.put("agent_name", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        configurable.put("user_id", normalizeBridgeIdentifier(resolveMcpUserId(input, session), "user"));
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solbeRixAddress)) {
            configurable.put("solberix_address", solbeRixAddress);
        }
        config.put("configurable", configurable);
        return config;
    }

    private JSONObject buildRunMetadata(AgentCoreBridgeRunRequest request) {
        JSONObject metadata = new JSONObject();
        metadata.put("sessionId", request.getSession() == null ? null : request.getSession().getSessionId());
        metadata.put("queryId", request.getQueryId());
        metadata.put("agentId", request.getAgentBean() == null ? null : request.getAgentBean().getId());
        return metadata;
    }

    private String resolveLocaleString(AgentSession session) {
        Locale locale = AgentLocaleUtils.resolveLocale(session);
        // With no locale resolved, Locale.CHINA is used, which serializes as "zh_CN".
        return locale == null ? Locale.CHINA.toString() : locale.toString();
    }

    /**
     * The user id on the input wins over the session's. The value is returned untrimmed, and null
     * when neither is set.
     */
    private String resolveMcpUserId(AgentInput input, AgentSession session) {
        if (input != null && StringUtils.isNotBlank(input.getUserId())) {
            return input.getUserId();
        }
        if (session != null && StringUtils.isNotBlank(session.getUserId())) {
            return session.getUserId();
        }
        return null;
    }

    private Map<String, String> buildMcpHeaders(String userId, AgentBean agentBean, AgentRunScene runScene) {
        // Both ids are trimmed before the auth headers are built. The run scene, when known, is
        // added as X-Agent-Run-Scene using its enum name.
        Map<String, String> headers = McpAuthHeaderBuilder.build(userId.trim(), agentBean.getId().trim());
        if (runScene != null) {
            headers.put("X-Agent-Run-Scene", runScene.name());
        }
        return headers;
    }

    /**
     * The authority's user name is preferred and trimmed. Otherwise the session's own user name is
     * used, and a blank one becomes null.
     */
    private String resolveFineUserName(AgentSession session) {
        if (session == null) {
            return null;
        }
        UserAuthority userAuthority = session.getUserAuthority();
        if (userAuthority != null && StringUtils.isNotBlank(userAuthority.getUserName())) {
            return userAuthority.getUserName().trim();
        }
        return trimToNull(session.getUserName());
    }

    private JSONObject buildContext(AgentBean agentBean, AgentInput input, AgentSession session) {
        JSONObject context = new JSONObject();
        context.put("agent_name", normalizeBridgeIdentifier(agentBean.getId(), "agent"));
        context.put("locale", resolveLocaleString(session));
        context.put("user_id", normalizeBridgeIdentifier(input.getUserId(), "user"));
        // thinking and plan mode on by default, subagents off
        context.put("thinking_enabled", Boolean.TRUE);
        context.put("plan_mode", Boolean.TRUE);
        context.put("subagent_enabled", Boolean.FALSE);
        context.put("recursion_limit", 10000);
        String fineUserName = resolveFineUserName(session);
        if (StringUtils.isNotEmpty(fineUserName)) {
            context.put("current_bi_user_name", fineUserName);
        }
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solbeRixAddress)) {
            context.put("solberix_address", solbeRixAddress);
        }
        return context;
    }

    /**
     * Builds the inline agent config. The steps run in order because later ones add to the skills
     * list and tool-group set filled by earlier ones.
     */
    private JSONObject buildInlineAgentConfig(AgentBean agentBean, String fineUserName, AgentInput input) {
        JSONObject config = new JSONObject();
        config.put("name", normalizeBridgeIdentifier(trimToNull(agentBean.getId()), "agent"));
        config.put("description", agentBean.getDescription() == null ? "" : agentBean.getDescription());
        config.put("soul", AgentCoreBridgePromptBuilder.buildRuntimeSoul(agentBean, fineUserName));
        // Computed up front because it changes the datasource ids sent for data-query skills in
        // the skill_config loop below.
        boolean selectedDatasourceScope = hasSelectedQueryableResource(input);

        List<String> skills = new ArrayList<String>();
        // A LinkedHashSet keeps tool groups in insertion order and drops duplicates, starting from
        // the public groups.
        Set<String> toolGroups = new LinkedHashSet<String>(SkillScenarioMapping.PUBLIC_TOOL_GROUPS);
        // Agents with configured skills use only those. An agent with none gets every skill in the
        // available catalog.
        if (agentBean.getSkillConfigs() != null && !agentBean.getSkillConfigs().isEmpty()) {
            collectConfiguredSkills(agentBean, skills, toolGroups);
        } else {
            collectDefaultAvailableSkills(agentBean, skills, toolGroups);
        }
        appendResourceLibraryToolGroup(input, toolGroups);

        // Web access is added before find-skills, so its skill comes earlier in the list.
        ensureDoraSystemWebAccessAvailable(agentBean, skills, toolGroups);
        // Adds find-skills unless it is already there. This keeps the skills list non-empty, so
        // the check below always passes.
        ensureFindSkillsAvailable(skills, toolGroups);
        if (!skills.isEmpty()) {
            config.put("skills", skills);
        }

        // The file-semantic group is added after the skills are settled, and only when the agent
        // has a file datasource.
        appendFileSemanticToolGroup(agentBean, toolGroups);
        // Converted to a list so the JSON keeps the set's insertion order.
        config.put("tool_groups", new ArrayList<String>(toolGroups));

        JSONObject skillConfig = new JSONObject();
        if (agentBean.getSkillConfigs() != null) {
            for (SkillBean skillBean : agentBean.getSkillConfigs()) {
                if (skillBean == null || skillBean.getId() == null) {
                    continue;
                }
                // Each skill is serialized whole, then its datasourceIds are replaced and
                // datasourceRefs are added from the resolver.
                JSONObject skillJson = JSON.parseObject(CopilotUtils.write(skillBean));
                // While the user has picked a subject or metric set, data-query skills are sent
                // with no datasource ids, so their own ids are cleared for that run.
                List<String> datasourceIds = selectedDatasourceScope && isDataQuerySkill(skillBean)
                        ? Collections.<String>emptyList()
                        : skillBean.getDatasourceIds();
                List<DatasourceRef> datasourceRefs = DatasourceRefResolver.resolve(datasourceIds);
                skillJson.put("datasourceIds", JSON.parseArray(CopilotUtils.write(datasourceIds)));
                skillJson.put("datasourceRefs", JSON.parseArray(CopilotUtils.write(datasourceRefs)));
                // Keyed by the trimmed skill id, so two skills with the same id leave only the
                // later one.
                skillConfig.put(skillBean.getId().trim(), skillJson);
            }
        }
        if (!skillConfig.isEmpty()) {
            config.put("skill_config", skillConfig);
        }
        // Knowledge texts from the agent's knowledge spaces are added only when at least one
        // exists.
        appendKnowledgeTexts(config, agentBean);

        // A missing or failed model lookup gives null, in which case llm_config is left out.
        LLMConfigBean llmConfigBean = resolveLLMConfig(agentBean);
        JSONObject llmConfig = buildInlineLlmConfig(llmConfigBean);
        if (llmConfig != null) {
            config.put("llm_config", llmConfig);
        }

        JSONObject mcpConfig = buildInlineMcpConfig(agentBean, fineUserName);
        if (mcpConfig != null) {
            config.put("mcp_config", mcpConfig);
        }
        // Summarization settings come from the model name and context window, both passed as null
        // when no model was resolved.
        config.put("summarization", BridgeSummarizationConfig.forModel(
                llmConfigBean == null ? null : llmConfigBean.getName(),
                llmConfigBean == null ? null : llmConfigBean.getContextWindowTokens()).toJson());
        return config;
    }

    private boolean hasSelectedQueryableResource(AgentInput input) {
        if (input == null || input.getParameters() == null) {
            return false;
        }
        List<Map<String, Object>> resources = AgentChatBiResourceSupport.extractPublicResources(input.getParameters());
        // True as soon as one selected resource has type "subject" or "metricSet". Null entries
        // are skipped.
        for (Map<String, Object> resource : resources) {
            if (resource != null && isQueryableResourceType(resource.get("type"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isQueryableResourceType(Object type) {
        return "subject".equals(type) || "metricSet".equals(type);
    }

    private boolean isDataQuerySkill(SkillBean skillBean) {
        return skillBean != null && skillBean.getCategory() == SkillScenarioType.DATA_QUERY;
    }

    private void appendResourceLibraryToolGroup(AgentInput input, Set<String> toolGroups) {
        if (input == null || input.getParameters() == null) {
            return;
        }
        // The resource-library group is added only when parameters.resourceLibrary is a map whose
        // mode is "file_chat"; any other shape or mode adds nothing.
        Object resourceLibrary = input.getParameters().get("resourceLibrary");
        if (!(resourceLibrary instanceof Map)) {
            return;
        }
        Object mode = ((Map<?, ?>) resourceLibrary).get("mode");
        if ("file_chat".equals(String.valueOf(mode))) {
            toolGroups.add("resource-library");
        }
    }

    private void appendFileSemanticToolGroup(AgentBean agentBean, Set<String> toolGroups) {
        // Decided by the file datasource resolver for this agent.
        if (fileDatasourceScopeResolver.hasFileDatasource(agentBean)) {
            toolGroups.add("file-semantic");
        }
    }

    private void appendKnowledgeTexts(JSONObject agentConfig, AgentBean agentBean) {
        // The assembler gets the agent's knowledge space ids; a null or empty result adds no key.
        List<String> knowledgeTexts = knowledgeBridgePayloadAssembler.buildKnowledgeTexts(agentBean.getKnowledgeSpaceIds());
        if (knowledgeTexts == null || knowledgeTexts.isEmpty()) {
            return;
        }
        JSONArray texts = new JSONArray();
        texts.addAll(knowledgeTexts);
        agentConfig.put("knowledge_texts", texts);
    }

    private void collectConfiguredSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        for (SkillBean skillBean : agentBean.getSkillConfigs()) {
            if (skillBean == null) {
                continue;
            }
            // Custom skills are handled first, and a handled one skips the catalog and scenario
            // logic.
            if (collectAsCustomSkill(skillBean, skills, toolGroups)) {
                continue;
            }
            String skillId = trimToNull(skillBean.getId());
            // A catalog skill is added under its own id.
            if (skillId != null && FineAIAvailableSkillCatalog.contains(skillId)) {
                addBridgeSkill(skills, skillId);
            }
            SkillScenarioType scenario = skillBean.getCategory();
            // The skill's category gives its scenario. Without one, the catalog is asked for the
            // scenario of that id.
            if (scenario == null && skillId != null) {
                scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
            }
            SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
            // A skill not in the catalog is replaced by its scenario's mapped skill. For example,
            // id "foo" with category DATA_QUERY adds the DATA_QUERY mapping's skill instead of
            // "foo".
            if ((skillId == null || !FineAIAvailableSkillCatalog.contains(skillId)) && mapping != null) {
                addBridgeSkill(skills, mapping.getSkill());
            }
            // Tool groups from the mapping are added whether or not the skill itself was added.
            if (mapping != null) {
                toolGroups.addAll(mapping.getToolGroups());
            }
        }
    }

    private boolean collectAsCustomSkill(SkillBean skillBean, List<String> skills, Set<String> toolGroups) {
        // Only CUSTOM skills with a CustomSkillCustomConfig and a non-blank custom id count.
        // Anything else returns false, so the caller treats it as an ordinary skill.
        if (!SkillType.CUSTOM.equals(skillBean.getSkillType())) {
            return false;
        }
        SkillCustomConfig customConfig = skillBean.getSkillCustomConfig();
        if (!(customConfig instanceof CustomSkillCustomConfig)) {
            return false;
        }
        String customSkillId = trimToNull(((CustomSkillCustomConfig) customConfig).getCustomSkillId());
        if (customSkillId == null) {
            return false;
        }
        addBridgeSkill(skills, customSkillId);
        // Every custom skill brings the SKILL_CREATOR scenario's tool groups.
        SkillScenarioMapping mapping = SkillScenarioMapping.get(SkillScenarioType.SKILL_CREATOR);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
        return true;
    }

    private void collectDefaultAvailableSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        try {
            // Each catalog skill is added with the tool groups of its scenario; a blank id is
            // skipped.
            List<String> availableSkillIds = FineAIAvailableSkillCatalog.getIncludedSkillIds();
            if (availableSkillIds.isEmpty()) {
                FineLoggerFactory.getLogger().info("No available skills resolved for default agent config, agentId={}", agentBean.getId());
                return;
            }
            for (String skillId : availableSkillIds) {
                if (StringUtils.isBlank(skillId)) {
                    continue;
                }
                addBridgeSkill(skills, skillId.trim());
                SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
                SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
                if (mapping != null) {
                    toolGroups.addAll(mapping.getToolGroups());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load default available skills failed, agentId={}", agentBean.getId(), e);
        }
    }

    private void ensureFindSkillsAvailable(List<String> skills, Set<String> toolGroups) {
        // Added through addBridgeSkill, so a find-skills entry already in the list is not
        // duplicated.
        addBridgeSkill(skills, "find-skills");
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario("find-skills");
        SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
    }

    private void ensureDoraSystemWebAccessAvailable(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        // only the built-in system agent gets web access added automatically
        if (agentBean == null || !"50eedff9-1b61-4073-9a40-2abbc324cb0b".equals(agentBean.getId())) {
            return;
        }
        SkillScenarioMapping mapping = SkillScenarioMapping.get(SkillScenarioType.WEB_ACCESS);
        addBridgeSkill(skills, mapping.getSkill());
        toolGroups.addAll(mapping.getToolGroups());
    }

    /**
     * Trims the value and skips blanks and duplicates, so the list keeps first-seen order with no
     * repeats.
     */
    private void addBridgeSkill(List<String> skills, String skill) {
        String value = trimToNull(skill);
        if (value != null && !skills.contains(value)) {
            skills.add(value);
        }
    }

    private JSONObject buildInlineMcpConfig(AgentBean agentBean, String fineUserName) {
        List<MCPConfigBean> mcpConfigs = resolveMcpConfigs(agentBean);
        // A null agent counts as built-in MCP disabled.
        boolean builtinEnabled = agentBean != null && agentBean.isEnableBuiltinMcp();
        if ((mcpConfigs == null || mcpConfigs.isEmpty()) && builtinEnabled) {
            return null;
        }
        JSONObject config = new JSONObject();
        // The built-in flag is always present, and "servers" is always present, possibly as an
        // empty object.
        config.put("builtin_enabled", builtinEnabled);
        JSONObject servers = new JSONObject();
        if (mcpConfigs != null) {
            for (MCPConfigBean mcpConfigBean : mcpConfigs) {
                if (mcpConfigBean == null) {
                    continue;
                }
                // The server key is the trimmed name, falling back to the trimmed id. A config
                // with neither is skipped, and a repeated key keeps the later config.
                String serverName = trimToNull(mcpConfigBean.getName());
                if (serverName == null) {
                    serverName = trimToNull(mcpConfigBean.getId());
                }
                if (serverName == null) {
                    continue;
                }
                servers.put(serverName, buildMcpServerJson(mcpConfigBean, fineUserName));
            }
        }
        config.put("servers", servers);
        return config;
    }

    private List<MCPConfigBean> resolveMcpConfigs(AgentBean agentBean) {
        // With no MCP service bean, or an agent with no MCP ids, the result is an empty list
        // rather than null.
        if (mcpConfigService == null) {
            return new ArrayList<MCPConfigBean>();
        }
        try {
            if (agentBean == null || agentBean.getMcpConfigIds() == null || agentBean.getMcpConfigIds().isEmpty()) {
                return new ArrayList<MCPConfigBean>();
            }
            // Only enabled configs for the listed ids are asked for.
            return mcpConfigService.getEnabledMCPConfigsByIds(agentBean.getMcpConfigIds());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Load inline MCP configs failed, agentId={}",
                    agentBean == null ? null : agentBean.getId(),
                    e
            );
            return new ArrayList<MCPConfigBean>();
        }
    }

    private JSONObject buildMcpServerJson(MCPConfigBean mcpConfigBean, String fineUserName) {
        JSONObject server = new JSONObject();
        // Enabled unless explicitly FALSE, so a null flag counts as enabled.
        server.put("enabled", !Boolean.FALSE.equals(mcpConfigBean.getEnabled()));

        String transport = trimToNull(mcpConfigBean.getTransport());
        if (transport != null) {
            // The transport becomes "type" in lower case. For example, "SSE" is sent as "sse".
            server.put("type", transport.toLowerCase(Locale.ROOT));
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getDescription())) {
            server.put("description", mcpConfigBean.getDescription());
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getUrl())) {
            server.put("url", mcpConfigBean.getUrl());
        }
        // Config headers are resolved with the current user name before sending. Each optional
        // field is added only when it is non-blank or non-empty.
        Map<String, String> headers = McpAuthHeaderBuilder.resolveConfigHeaders(
                mcpConfigBean.getHeaders(),
                fineUserName
        );
        if (headers != null && !headers.isEmpty()) {
            server.put("headers", headers);
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getCommand())) {
            server.put("command", mcpConfigBean.getCommand());
        }
        if (mcpConfigBean.getArgs() != null && !mcpConfigBean.getArgs().isEmpty()) {
            server.put("args", mcpConfigBean.getArgs());
        }
        if (mcpConfigBean.getEnvs() != null && !mcpConfigBean.getEnvs().isEmpty()) {
            server.put("env", mcpConfigBean.getEnvs());
        }
        if (mcpConfigBean.getOauthConfig() != null && !mcpConfigBean.getOauthConfig().isEmpty()) {
            server.put("oauth", mcpConfigBean.getOauthConfig());
        }
        return server;
    }

    @Override
    public JSONObject buildLlmConfigJson(AgentBean agentBean) {
        // Same LLM block as inline runs: null when the agent has no model id or the lookup fails.
        return buildInlineLlmConfig(resolveLLMConfig(agentBean));
    }

    @Override
    public AgentCoreBridgeSseStream openLLMCheckStream(LLMConfigBean bean,
                                                       AgentCoreBridgeLlmCheckStage stage,
                                                       Consumer<AgentCoreBridgeSseStream> onOpen) {
        // Validation runs before the try block, so a bad config throws IllegalArgumentException as
        // is rather than wrapped.
        validateLlmConfig(bean, true);
        AgentCoreBridgeSseStream stream = new AgentCoreBridgeSseStream();
        try {
            HttpURLConnection connection = openSseConnection("/agent/llm/test/stream", "POST", null);
            // The connection is attached before onOpen runs, so the callback receives a stream it
            // can close while the request is still being sent.
            stream.setConnection(connection);
            if (onOpen != null) {
                onOpen.accept(stream);
            }

            JSONObject body = buildLlmRequestBody(bean);
            if (stage != null) {
                // The stage enum name is added when given; otherwise the server's default stage
                // applies.
                body.put("stage", stage.name());
            }
            writeJson(connection, body);

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                // A non-2xx status throws here, and the catch below closes the stream and wraps
                // the error again.
                throw new IllegalStateException("AgentCoreBridge LLM connection-check stream failed, status=" + responseCode);
            }
            stream.setInputStream(connection.getInputStream());
            return stream;
        } catch (IOException | RuntimeException e) {
            closeSseStreamQuietly(stream);
            FineLoggerFactory.getLogger().error(
                    "AgentCoreBridge LLM connection-check stream request failed, llm={}", bean.getName(), e);
            throw new IllegalStateException("AgentCoreBridge LLM connection-check stream request failed", e);
        }
    }

    @Override
    public AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String address, Map<String, String> mcpHeaders) {
        // A blank address returns a failed result without any request. This method reports
        // problems through the result rather than by throwing.
        if (StringUtils.isBlank(address)) {
            AgentCoreBridgeSolbeRixAddressTestResult result = new AgentCoreBridgeSolbeRixAddressTestResult();
            result.setSuccess(Boolean.FALSE);
            result.setErrorMessage("SolbeRix address cannot be empty");
            return result;
        }
        try {
            JSONObject body = buildSolbeRixAddressTestBody(address, mcpHeaders);
            String response = HttpRequestUtil.post(
                    getUrl("/agent/solberix/address/test"),
                    body.toJSONString()
            );
            AgentCoreBridgeResponse<AgentCoreBridgeSolbeRixAddressTestResult> wrapper =
                    parseResponse(response, AgentCoreBridgeSolbeRixAddressTestResult.class);
            AgentCoreBridgeSolbeRixAddressTestResult result = wrapper == null ? null : wrapper.getData();
            // An empty reply becomes a failed result with a connection failure type set, so
            // callers can tell it apart from a server-side test failure.
            if (result == null) {
                AgentCoreBridgeSolbeRixAddressTestResult fallback = new AgentCoreBridgeSolbeRixAddressTestResult();
                fallback.setSuccess(Boolean.FALSE);
                fallback.setErrorMessage("agent_core_bridge returned empty solberix address test result");
                fallback.setFailureType(AgentCoreBridgeSolbeRixAddressTestFailureType.BI_WEB_TO_FINEAI_CONNECTION_FAILED);
                return fallback;
            }
            if (!Boolean.TRUE.equals(result.getSuccess())) {
                FineLoggerFactory.getLogger().error("Bridge SolbeRix address test failed, address={}, error={}",
                        address, result.getErrorMessage());
            }
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e, "Bridge SolbeRix address test request failed, address={}", address);
            AgentCoreBridgeSolbeRixAddressTestResult result = new AgentCoreBridgeSolbeRixAddressTestResult();
            result.setSuccess(Boolean.FALSE);
            result.setErrorMessage(e.getMessage());
            return result;
        }
    }

    private JSONObject buildSolbeRixAddressTestBody(String address) {
        return buildSolbeRixAddressTestBody(address, null);
    }

    private JSONObject buildSolbeRixAddressTestBody(String address, Map<String, String> mcpHeaders) {
        JSONObject body = new JSONObject();
        // The address is trimmed, and the current plugin version is sent with it. MCP headers are
        // included only when non-empty.
        body.put("address", address.trim());
        body.put("plugin_version", PluginContexts.currentContext().getVersion());
        if (mcpHeaders != null && !mcpHeaders.isEmpty()) {
            body.put("mcp_headers", mcpHeaders);
        }
        return body;
    }

    @Override
    public List<String> fetchLLMModels(LLMConfigBean bean) {
        // The model name is not required here, since the call lists available models.
        validateLlmConfig(bean, false);
        try {
            JSONObject body = buildLlmRequestBody(bean);
            String response = HttpRequestUtil.post(
                    getUrl("/agent/llm/models"),
                    body.toJSONString()
            );
            AgentCoreBridgeResponse<AgentCoreBridgeLlmModelsResult> wrapper =
                    parseResponse(response, AgentCoreBridgeLlmModelsResult.class);
            AgentCoreBridgeLlmModelsResult result = wrapper == null ? null : wrapper.getData();
            // Missing data, a null model list, or success other than TRUE is logged and gives an
            // empty list.
            if (result == null || result.getModels() == null || !Boolean.TRUE.equals(result.getSuccess())) {
                FineLoggerFactory.getLogger().error("Bridge fetch LLM models failed, endpoint={}, error={}",
                        bean.getEndPoint(), result == null ? null : result.getErrorMessage());
                return Collections.emptyList();
            }
            return result.getModels();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge fetch LLM models request failed, endpoint={}", bean.getEndPoint(), e);
            return Collections.emptyList();
        }
    }

    /**
     * A fixed test body: agent name "llm-test", thinking on, the public tool groups and only the
     * find-skills skill.
     */
    private JSONObject buildLlmRequestBody(LLMConfigBean bean) {
        JSONObject body = new JSONObject();
        body.put("agent_name", "llm-test");
        body.put("llm_config", buildInlineLlmConfig(bean));
        body.put("thinking_enabled", Boolean.TRUE);
        Set<String> toolGroups = new LinkedHashSet<String>(SkillScenarioMapping.PUBLIC_TOOL_GROUPS);
        body.put("tool_groups", new ArrayList<String>(toolGroups));
        body.put("skills", Collections.singletonList("find-skills"));
        return body;
    }

    private JSONObject buildInlineLlmConfig(LLMConfigBean llmConfigBean) {
        if (llmConfigBean == null) {
            return null;
        }
        JSONObject llmConfig = new JSONObject();
        // The protocol picks the client class string; every value except a trimmed blank is sent,
        // and a blank one becomes null.
        llmConfig.put("use", resolveLlmUse(llmConfigBean.getProtocol()));
        llmConfig.put("model", trimToNull(llmConfigBean.getName()));
        llmConfig.put("api_key", trimToNull(llmConfigBean.getApiKey()));
        llmConfig.put("base_url", trimToNull(llmConfigBean.getEndPoint()));
        String apiVersion = trimToNull(llmConfigBean.getApiVersion());
        // api_version is added only when set.
        if (apiVersion != null) {
            llmConfig.put("api_version", apiVersion);
        }
        return llmConfig;
    }

    /**
     * Checks run in a fixed order (bean, key, endpoint, then model when required), so the first
     * problem found is the one reported.
     */
    private void validateLlmConfig(LLMConfigBean bean, boolean requireModel) {
        if (bean == null) {
            throw new IllegalArgumentException("LLM config cannot be null");
        }
        if (StringUtils.isBlank(bean.getApiKey())) {
            throw new IllegalArgumentException("API Key cannot be empty");
        }
        if (StringUtils.isBlank(bean.getEndPoint())) {
            throw new IllegalArgumentException("API endpoint cannot be empty");
        }
        if (requireModel && StringUtils.isBlank(bean.getName())) {
            throw new IllegalArgumentException("LLM model name cannot be empty");
        }
    }

    /**
     * Returns null for a missing agent, a blank model id or a lookup failure; the failure is
     * logged, not thrown.
     */
    private LLMConfigBean resolveLLMConfig(AgentBean agentBean) {
        if (agentBean == null) {
            return null;
        }
        String llmConfigId = trimToNull(agentBean.getLlmConfigId());
        if (llmConfigId == null) {
            return null;
        }
        try {
            return llmConfigService.getLLMConfigById(llmConfigId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load llm config failed, llmConfigId={}", llmConfigId, e);
            return null;
        }
    }

    private String resolveLlmUse(String protocol) {
        // Only the Azure provider gets its own class string; every other protocol, including an
        // unknown one, uses the default.
        LLMConfigProviderEnum provider = LLMConfigProviderEnum.fromString(protocol);
        if (LLMConfigProviderEnum.AZURE == provider) {
            return "langchain_openai:AzureChatOpenAI";
        }
        return "langchain_openai:ChatOpenAI";
    }

    /**
     * Lower-cases, turns each character outside a-z, 0-9 and '-' into '-', collapses runs and
     * trims edge hyphens. For example, "My_Agent 01" gives "my-agent-01" and "--X--" gives "x".
     */
    private String normalizeBridgeIdentifier(String raw, String prefix) {
        if (raw == null || raw.trim().isEmpty()) {
            // A null or blank value gets a random UUID suffix, so each call returns a different id
            // for the same missing input.
            return prefix + "-" + UUID.randomUUID().toString().replace("_", "-");
        }
        String normalized = raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9-]", "-").replaceAll("-+", "-");
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (!normalized.isEmpty()) {
            return normalized;
        }
        // When nothing survives normalization, the id is the prefix plus a hash of the raw value.
        // For example, all non-Latin letters give "user-" plus 16 hex characters, stable for that
        // input.
        return prefix + "-" + digest(raw);
    }

    /**
     * Like normalizeBridgeIdentifier, but the value is trimmed first and blank input gives null,
     * so the userId query parameter is left out.
     */
    private String normalizeOptionalBridgeUserId(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9-]", "-")
                .replaceAll("-+", "-");
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (!normalized.isEmpty()) {
            return normalized;
        }
        return "user-" + digest(raw);
    }

    /**
     * Blank is an error here. Otherwise the value goes through normalizeBridgeIdentifier with the
     * "user" prefix.
     */
    private String normalizeRequiredBridgeUserId(String raw) {
        if (StringUtils.isBlank(raw)) {
            throw new IllegalArgumentException("userId is required");
        }
        return normalizeBridgeIdentifier(raw, "user");
    }

    private String digest(String raw) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Keeps the first 8 bytes of the SHA-256 hash as two hex digits each, giving a
            // 16-character string.
            for (int i = 0; i < 8 && i < bytes.length; i++) {
                builder.append(String.format("%02x", bytes[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            // If hashing fails, a random UUID is used, so the id is no longer stable across calls.
            return UUID.randomUUID().toString().replace("_", "-");
        }
    }

    private String trimToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private void writeJson(HttpURLConnection connection, JSONObject request) throws IOException {
        // Serialized with ConversationMapper and sent with an exact Content-Length. Closing the
        // output stream ends the body but leaves the connection open for reading the reply.
        byte[] body = ConversationMapper.write(request).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(body);
        }
    }

    /**
     * A blank reply gives null, which callers map to a null result. Malformed JSON throws
     * IllegalStateException instead of returning null.
     */
    private <T> AgentCoreBridgeResponse<T> parseResponse(String response, Class<T> dataClass) {
        if (StringUtils.isBlank(response)) {
            return null;
        }
        try {
            // Builds the generic type AgentCoreBridgeResponse<dataClass> so the data field is read
            // as the requested bean.
            JavaType javaType = MAPPER.getTypeFactory()
                    .constructParametricType(AgentCoreBridgeResponse.class, dataClass);
            return MAPPER.readValue(response, javaType);
        } catch (Exception e) {
            throw new IllegalStateException("agent_core_bridge response parse failed", e);
        }
    }

    /**
     * Never returns null: a blank reply, a non-object root or a missing "data" all give an empty
     * JSONObject.
     */
    private JSONObject parseResponseData(String response) {
        if (StringUtils.isBlank(response)) {
            return new JSONObject();
        }
        JSONObject root = JSON.parseObject(response);
        JSONObject data = root == null ? null : root.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private AgentArtifactPreviewException parseArtifactPreviewException(int responseCode, String response) {
        if (StringUtils.isBlank(response)) {
            return null;
        }
        try {
            JSONObject root = JSON.parseObject(response);
            // Only a JSON error body with a "detail" object whose code matches the CSV constant is
            // mapped. Anything else gives null, so the caller falls through to its generic
            // handling.
            JSONObject detail = root == null ? null : root.getJSONObject("detail");
            if (detail == null) {
                return null;
            }
            String code = detail.getString("code");
            if (!BRIDGE_CSV_CONTENT_PREVIEW_INVALID_FORMAT_CODE.equals(code)) {
                return null;
            }
            return new AgentArtifactPreviewException(
                    BRIDGE_CSV_CONTENT_PREVIEW_INVALID_FORMAT_CODE,
                    responseCode,
                    "ARTIFACT_PREVIEW_CSV_INVALID_FORMAT"
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge artifact preview error body parse failed, body={}",
                    response,
                    e
            );
            return null;
        }
    }

    private String readResponse(HttpURLConnection connection) throws IOException {
        // Status 400 and above reads the error stream, anything lower reads the normal stream; a
        // missing stream gives "".
        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined with no separator, so line breaks in the body are dropped. This
            // suits JSON and log messages, not raw text.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    private String resolveRunId(String contentLocation) {
        if (StringUtils.isBlank(contentLocation)) {
            return null;
        }
        // Uses the last "/runs/" in the header. A header without that marker, or a blank one,
        // gives null.
        int index = contentLocation.lastIndexOf("/runs/");
        if (index < 0) {
            return null;
        }
        String runId = contentLocation.substring(index + "/runs/".length());
        int queryIndex = runId.indexOf('?');
        return queryIndex >= 0 ? runId.substring(0, queryIndex) : runId;
    }

    private byte[] readBytes(InputStream stream) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        // Closes the given stream when done. A null stream gives an empty array.
        try (InputStream inputStream = stream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        }
    }

    private InputStream createConnectionManagedStream(HttpURLConnection connection, InputStream responseStream) {
        // A null response stream, such as an error reply with no body, is replaced by an empty
        // stream so callers can always read and close it.
        final InputStream inputStream = responseStream == null ? new ByteArrayInputStream(new byte[0]) : responseStream;
        return new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
                // The connection is disconnected in finally even if closing the stream fails, and
                // that close failure is rethrown afterwards.
                IOException ioException = null;
                try {
                    super.close();
                } catch (IOException e) {
                    ioException = e;
                } finally {
                    connection.disconnect();
                }
                if (ioException != null) {
                    throw ioException;
                }
            }
        };
    }

    /**
     * The shorter overloads fill the missing trailing arguments with null or false and delegate.
     */
    private String buildArtifactUrl(String threadId, String path, boolean download) {
        return buildArtifactUrl(threadId, path, download, null, null, null);
    }

    private String buildArtifactUrl(String threadId, String path, boolean download, String format, Integer page) {
        return buildArtifactUrl(threadId, path, download, format, page, null);
    }

    private String buildArtifactUrl(String threadId, String path, boolean download, String format, Integer page, String userId) {
        return buildArtifactUrl(threadId, path, download, format, page, userId, false);
    }

    private String buildArtifactUrl(String threadId, String path, boolean download, String format, Integer page, String userId,
                                    boolean portableHtml) {
        StringBuilder builder = new StringBuilder();
        // The path goes through encodeArtifactPath so its '/' separators survive, while the thread
        // id goes through encodePath, which removes them.
        builder.append(getUrl("/agent/threads/" + encodePath(threadId) + "/artifacts" + encodeArtifactPath(path)));
        // hasQuery makes the first added parameter use '?' and each later one '&'.
        boolean hasQuery = false;
        if (download) {
            appendQueryParam(builder, hasQuery, "download", "true");
            hasQuery = true;
        }
        if (StringUtils.isNotBlank(format)) {
            appendQueryParam(builder, hasQuery, "format", format.trim());
            hasQuery = true;
        }
        if (page != null) {
            appendQueryParam(builder, hasQuery, "page", String.valueOf(page));
            hasQuery = true;
        }
        if (portableHtml) {
            appendQueryParam(builder, hasQuery, "portableHtml", "true");
            hasQuery = true;
        }
        // A blank user id is left out. Others are normalized, for example "User 01" becomes
        // "user-01".
        String normalizedUserId = normalizeOptionalBridgeUserId(userId);
        if (StringUtils.isNotBlank(normalizedUserId)) {
            appendQueryParam(builder, hasQuery, "userId", normalizedUserId);
        }
        return builder.toString();
    }

    private String buildArtifactInstallUrl(String threadId, String path) {
        return buildArtifactInstallUrl(threadId, path, null);
    }

    private String buildArtifactInstallUrl(String threadId, String path, String userId) {
        StringBuilder builder = new StringBuilder();
        // The install sub-path follows the encoded artifact path, and the normalized user id is
        // the only possible query parameter.
        builder.append(getUrl("/agent/threads/" + encodePath(threadId) + "/artifacts" + encodeArtifactPath(path) + "/install"));
        String normalizedUserId = normalizeOptionalBridgeUserId(userId);
        if (StringUtils.isNotBlank(normalizedUserId)) {
            appendQueryParam(builder, false, "userId", normalizedUserId);
        }
        return builder.toString();
    }

    private String buildArtifactSaveUrl(String threadId, String path, String userId) {
        StringBuilder builder = new StringBuilder();
        // Same URL shape as install, ending in "/save".
        builder.append(getUrl("/agent/threads/" + encodePath(threadId) + "/artifacts" + encodeArtifactPath(path) + "/save"));
        String normalizedUserId = normalizeOptionalBridgeUserId(userId);
        if (StringUtils.isNotBlank(normalizedUserId)) {
            appendQueryParam(builder, false, "userId", normalizedUserId);
        }
        return builder.toString();
    }

    private void appendQueryParam(StringBuilder builder, boolean hasQuery, String key, String value) {
        builder.append(hasQuery ? '&' : '?');
        try {
            // URLEncoder writes a space as '+'. A literal '+' has already become %2B, so replacing
            // '+' with %20 changes only spaces. For example, "a b+c" gives "a%20b%2Bc".
            builder.append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()).replace("+", "%20"));
            builder.append('=');
            builder.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20"));
        } catch (Exception e) {
            // If encoding throws, the raw key and value are appended unencoded.
            builder.append(key);
            builder.append('=');
            builder.append(value);
        }
    }

    private String encodeQuery(String value) {
        try {
            // Same space handling as appendQueryParam; if encoding throws, the raw value is
            // returned.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    private String encodePathSegment(String value) {
        try {
            // Unlike encodePath, '/' is kept and encoded as %2F, and null becomes an empty string.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name())
                    .replace("+", "%20");
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }

    private String encodeArtifactPath(String value) {
        if (value == null) {
            return "";
        }
        // The split limit of -1 keeps trailing empty segments, so separators are preserved. For
        // example, "out/report 1.pdf" gives "/out/report%201.pdf" and "/a/" gives "//a/".
        String[] segments = value.split("/", -1);
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append('/');
            // An empty segment adds only its '/', leaving no encoded text between separators.
            if (segment.isEmpty()) {
                continue;
            }
            try {
                builder.append(URLEncoder.encode(segment, StandardCharsets.UTF_8.name()).replace("+", "%20"));
            } catch (Exception e) {
                builder.append(segment);
            }
        }
        return builder.toString();
    }

    private String resolveFileName(String contentDisposition, String path) {
        String fileName = resolveFileNameFromDisposition(contentDisposition);
        if (StringUtils.isNotBlank(fileName)) {
            return fileName;
        }
        if (StringUtils.isBlank(path)) {
            return null;
        }
        int index = path.lastIndexOf('/');
        // Takes the last path segment, but a path ending in '/' is returned whole. For example,
        // "a/b/c.csv" gives "c.csv" and "a/b/" gives "a/b/".
        return index >= 0 && index < path.length() - 1 ? path.substring(index + 1) : path;
    }

    private String resolveFileNameFromDisposition(String contentDisposition) {
        if (StringUtils.isBlank(contentDisposition)) {
            return null;
        }
        // Markers are found in a lower-case copy, while values are cut from the original so the
        // name keeps its case.
        String normalizedDisposition = contentDisposition.toLowerCase(Locale.ROOT);
        String encodedMarker = "filename*=";
        int encodedIndex = normalizedDisposition.indexOf(encodedMarker);
        // filename*= wins over filename=. For example, "attachment;
        // filename*=UTF-8''report%201.pdf" gives "report 1.pdf" after the charset prefix up to
        // "''" is dropped.
        if (encodedIndex >= 0) {
            String encoded = stripQuotes(contentDisposition.substring(encodedIndex + encodedMarker.length()).trim());
            int charsetSeparatorIndex = encoded.indexOf("''");
            if (charsetSeparatorIndex >= 0) {
                encoded = encoded.substring(charsetSeparatorIndex + 2);
            }
            return decodeHeaderValue(encoded);
        }

        String plainMarker = "filename=";
        int plainIndex = normalizedDisposition.indexOf(plainMarker);
        if (plainIndex >= 0) {
            // The plain form is cut at ';', unquoted and URL-decoded, so a '+' in the name is read
            // back as a space.
            String plain = contentDisposition.substring(plainIndex + plainMarker.length()).trim();
            return decodeHeaderValue(stripQuotes(plain));
        }
        return null;
    }

    /**
     * Used where the file name comes only from the header; a missing or blank name raises
     * IllegalStateException.
     */
    private String requireFileNameFromDisposition(String contentDisposition) {
        String fileName = resolveFileNameFromDisposition(contentDisposition);
        if (StringUtils.isBlank(fileName)) {
            throw new IllegalStateException("Content-Disposition filename is required");
        }
        return fileName;
    }

    private String decodeHeaderValue(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            // Always decodes as UTF-8 whatever charset the header declared. On a decoding error
            // the value is returned as it was.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }

    private String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value;
        // Cuts at the first ';' to drop any following parameters, then removes one surrounding
        // pair of double quotes. A lone quote character is left as it is.
        int separatorIndex = normalized.indexOf(';');
        if (separatorIndex >= 0) {
            normalized = normalized.substring(0, separatorIndex);
        }
        normalized = normalized.trim();
        if (normalized.startsWith("\"") && normalized.endsWith("\"") && normalized.length() > 1) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    private String getUrl(String suffix) {
        String normalizedSuffix = suffix.startsWith("/") ? suffix : "/" + suffix;
        String baseUrl = normalizeFineAIBaseUrl(fineAIConfig.getLanguageNeutralFineAIUrl(), normalizedSuffix);
        return stripTrailingSlash(baseUrl) + normalizedSuffix;
    }

    private String normalizeFineAIBaseUrl(String baseUrl, String suffix) {
        String normalizedBaseUrl = stripTrailingSlash(baseUrl);
        // Only /agent/ paths get the /v1 segment, and only when the base does not already end with
        // it, so a base of ".../v1" is never doubled.
        if (suffix.startsWith("/agent/") && !normalizedBaseUrl.endsWith("/v1")) {
            return normalizedBaseUrl + "/v1";
        }
        return normalizedBaseUrl;
    }

    private String stripTrailingSlash(String value) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String normalized = value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public List<String> getSuggestions(String threadId, String requestBody) {
        String url = getUrl("/api/threads/" + encodePath(threadId) + "/suggestions");
        try {
            // The request body is posted as given, with no building or validation here.
            String response = HttpRequestUtil.post(url, requestBody);
            AgentCoreBridgeResponse<AgentCoreBridgeSuggestionsResult> wrapper =
                    parseResponse(response, AgentCoreBridgeSuggestionsResult.class);
            if (wrapper != null && wrapper.getData() != null && wrapper.getData().getSuggestions() != null) {
                return wrapper.getData().getSuggestions();
            }
            return Collections.emptyList();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge getSuggestions failed, threadId={}", threadId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Removes '/' and percent-encodes the rest, so an id stays within one path segment; a segment
     * made only of dots has its dots encoded as well. A null id becomes an empty segment.
     */
    private String encodePath(String value) {
        if (value == null) {
            return "";
        }
        // For example, "a/b c" gives "ab%20c" and ".." gives "%2E%2E", so a path built from an id
        // cannot climb to a parent segment.
        String segment = encodePathSegment(value.replace("/", ""));
        return segment.matches("\\.+") ? segment.replace(".", "%2E") : segment;
    }

    // Rethrows any throwable without declaring it as a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type arguments are erased at runtime, so the cast never fails and the original
        // throwable, checked or not, propagates unchanged. The RuntimeException return type lets
        // callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
