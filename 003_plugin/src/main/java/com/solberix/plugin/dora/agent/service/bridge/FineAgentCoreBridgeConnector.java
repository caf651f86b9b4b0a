/*
 * Acts as the HTTP client between this plugin and a remote agent service. It reads, filters,
 * appends to and deletes threads; starts, joins and cancels agent runs over server-sent-event
 * streams; fetches, streams and installs artifacts; uploads presentation templates; and tests
 * model and address settings. Most public methods build their URL with getUrl from the configured
 * base address, turn agent, input and session beans into snake_case JSON, and send it through
 * HttpRequestUtil or through a raw HttpURLConnection that uses the class's timeouts. Enveloped
 * JSON replies are unwrapped by parseResponse into typed beans, and a blank reply is read as no
 * data. The shared state is the static Jackson mapper plus the service beans fetched when the
 * connector is constructed. The run-stream and artifact-stream methods return a live connection,
 * so the caller must close or disconnect it after reading.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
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
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeAppendMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeArtifactStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSolbeRixAddressTestFailureType;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSolbeRixAddressTestResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmModelsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmTestResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeResponse;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunMessagesResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunStream;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTarget;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSuggestionsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadDeleteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadIdsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.BridgeSummarizationConfig;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps no per-call state in fields. Each method opens its own connection or calls
 * HttpRequestUtil, so instances can be shared across requests as long as the injected beans allow
 * it.
 */
@AutoBind
public class FineAgentCoreBridgeConnector implements AgentCoreBridgeConnector {
    /**
     * Ten seconds to establish a TCP connection. It applies only to the HttpURLConnection
     * instances opened in this class; calls routed through HttpRequestUtil use whatever timeouts
     * that utility sets.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * 1,800,000 ms is thirty minutes between bytes. It is long because run and artifact streams
     * may stay quiet while the remote agent works. A longer silence raises a
     * SocketTimeoutException, which the methods below report as an IOException wrapped in
     * IllegalStateException.
     */
    private static final int READ_TIMEOUT_MS = 1_800_000;
    /**
     * Used only by parseResponse. It is built once and never reconfigured afterwards, which is the
     * condition under which a Jackson ObjectMapper can be shared between threads.
     */
    private static final ObjectMapper MAPPER = initMapper();

    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
    /**
     * These beans are looked up once, when the connector is constructed. Only mcpConfigService is
     * checked for null before use; the other services are called directly, so they must already be
     * registered in ConversationContext by then.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);
    private final LLMConfigService llmConfigService = ConversationContext.getBean(LLMConfigService.class);
    private final MCPConfigService mcpConfigService = ConversationContext.getBean(MCPConfigService.class);
    private final KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler = ConversationContext.getBean(KnowledgeBridgePayloadAssembler.class);

    private static ObjectMapper initMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Reply fields that the bean classes do not declare are ignored instead of failing the
        // parse, so the remote service can add fields without breaking these clients.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }

    /**
     * Returns the data part of the envelope, or null when the reply body is blank. A body that is
     * not valid JSON surfaces as IllegalStateException from parseResponse.
     */
    @Override
    @Deprecated
    public AgentCoreBridgeThread getThread(String threadId) {
        // encodePath strips slashes, so the thread id always stays one path segment; a null id
        // yields the collection path "/agent/threads/".
        String response = HttpRequestUtil.get(getUrl("/agent/threads/" + encodePath(threadId)));
        AgentCoreBridgeResponse<AgentCoreBridgeThread> wrapper = parseResponse(response, AgentCoreBridgeThread.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeThreadHistory getThreadHistory(String threadId) {
        String response = HttpRequestUtil.get(getUrl("/agent/threads/" + encodePath(threadId) + "/history"));
        AgentCoreBridgeResponse<AgentCoreBridgeThreadHistory> wrapper = parseResponse(response, AgentCoreBridgeThreadHistory.class);
        return wrapper == null ? null : wrapper.getData();
    }

    /**
     * Returns the subset of the given ids that the remote service reports as non-empty. Null or
     * empty input returns an empty list without any request. A missing envelope, data object or id
     * list also gives an empty list, so callers cannot tell "no thread has messages" apart from an
     * empty reply.
     */
    @Override
    public List<String> filterThreadsWithMessages(List<String> threadIds) {
        if (threadIds == null || threadIds.isEmpty()) {
            return Collections.emptyList();
        }
        JSONObject body = new JSONObject();
        // Sent as {"thread_ids": [...]}; the list is serialized as given, including duplicates or
        // nulls.
        body.put("thread_ids", threadIds);
        String response = HttpRequestUtil.post(getUrl("/agent/threads/non-empty"), body.toJSONString());
        AgentCoreBridgeResponse<AgentCoreBridgeThreadIdsResult> wrapper = parseResponse(response, AgentCoreBridgeThreadIdsResult.class);
        if (wrapper == null || wrapper.getData() == null || wrapper.getData().getThreadIds() == null) {
            return Collections.emptyList();
        }
        return wrapper.getData().getThreadIds();
    }

    @Override
    public AgentCoreBridgeRunMessagesResult listThreadMessages(String threadId, int limit) {
        // Math.max clamps the limit to at least one, so limit 0 or -5 both request one message,
        // while 50 is sent unchanged as "?limit=50".
        String response = HttpRequestUtil.get(getUrl("/agent/threads/" + encodePath(threadId) + "/messages?limit=" + Math.max(1, limit)));
        AgentCoreBridgeResponse<AgentCoreBridgeRunMessagesResult> wrapper = parseResponse(response, AgentCoreBridgeRunMessagesResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeAppendMessagesResult appendThreadMessages(String threadId, AgentCoreBridgeAppendMessagesRequest request) {
        // Unlike the read methods above, a blank id is rejected before any request, because
        // appending to the bare collection path would have no target thread.
        if (StringUtils.isBlank(threadId)) {
            throw new IllegalArgumentException("threadId is required");
        }
        String response = HttpRequestUtil.post(
                getUrl("/agent/threads/" + encodePath(threadId) + "/messages/append"),
                ConversationMapper.write(request)
        );
        AgentCoreBridgeResponse<AgentCoreBridgeAppendMessagesResult> wrapper = parseResponse(response, AgentCoreBridgeAppendMessagesResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    @Override
    public AgentCoreBridgeScheduledPushExecuteResult executeScheduledPush(AgentCoreBridgeScheduledPushExecuteRequest request) {
        // A null request still posts "{}", because the body builder returns an empty object
        // instead of failing.
        JSONObject body = buildScheduledPushExecuteRequestBody(request);
        String response = HttpRequestUtil.post(
                getUrl("/agent/scheduled-push/execute"),
                body.toJSONString()
        );
        AgentCoreBridgeResponse<AgentCoreBridgeScheduledPushExecuteResult> wrapper = parseResponse(response, AgentCoreBridgeScheduledPushExecuteResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    /**
     * Maps the request bean onto the snake_case keys of the scheduled-push endpoint. Values are
     * copied as they are, with no trimming or validation.
     */
    private JSONObject buildScheduledPushExecuteRequestBody(AgentCoreBridgeScheduledPushExecuteRequest request) {
        JSONObject body = new JSONObject();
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
        // When the request carries a full run-request bean, it is expanded through
        // buildNativeRunRequest. Otherwise the pre-built agentRequest value is passed through
        // untouched, which may be null.
        body.put("agent_request", request.getAgentRunRequest() == null
                ? request.getAgentRequest()
                : buildNativeRunRequest(request.getAgentRunRequest()));
        body.put("targets", buildScheduledPushTargets(request.getTargets()));
        body.put("metadata", request.getMetadata());
        return body;
    }

    /**
     * A null list gives an empty array and null entries are skipped, so the array can be shorter
     * than the input list; the order of the remaining targets is kept.
     */
    private JSONArray buildScheduledPushTargets(List<AgentCoreBridgeScheduledPushTarget> targets) {
        JSONArray array = new JSONArray();
        if (targets == null) {
            return array;
        }
        for (AgentCoreBridgeScheduledPushTarget target : targets) {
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
        // Sends DELETE with an empty body. A blank reply returns null rather than an error.
        String response = HttpRequestUtil.delete(getUrl("/agent/threads/" + encodePath(threadId)), "");
        AgentCoreBridgeResponse<AgentCoreBridgeThreadDeleteResult> wrapper = parseResponse(response, AgentCoreBridgeThreadDeleteResult.class);
        return wrapper == null ? null : wrapper.getData();
    }

    /**
     * Requests cancellation of whatever run the thread has, through the /agent path rather than
     * the /api run path used by the three-argument overload. A blank id returns silently. Any
     * failure is logged and swallowed, so the caller never learns whether the cancel was
     * delivered.
     */
    @Override
    public void cancelRun(String threadId) {
        if (threadId == null || threadId.trim().isEmpty()) {
            return;
        }
        try {
            String url = getUrl("/agent/threads/" + encodePath(threadId) + "/runs/cancel");
            HttpRequestUtil.post(url, "");
            FineLoggerFactory.getLogger().info("Bridge run cancel requested, threadId={}", threadId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge run cancel failed, threadId={}", threadId, e);
        }
    }

    /**
     * Starts a new run on the session's thread and returns the open event stream. The steps are:
     * open the POST connection, write the JSON body, read the status, take the run id from
     * Content-Location, then hand over the connection. Ownership of the connection passes to the
     * returned stream object, and the caller must disconnect it; every failure path disconnects it
     * here instead.
     */
    @Override
    public AgentCoreBridgeRunStream openRunStream(AgentCoreBridgeRunRequest agentCoreBridgeRunRequest) {
        if (agentCoreBridgeRunRequest == null || agentCoreBridgeRunRequest.getSession() == null
                || StringUtils.isBlank(agentCoreBridgeRunRequest.getSession().getSessionId())) {
            // The session id doubles as the remote thread id, so a run cannot be started without
            // it.
            throw new IllegalArgumentException("threadId is required");
        }
        String threadId = agentCoreBridgeRunRequest.getSession().getSessionId();
        HttpURLConnection connection = null;
        try {
            connection = openRunSseConnection("/api/threads/" + encodePath(threadId) + "/runs/stream", null);
            // The body must be written before getResponseCode, because reading the status is what
            // sends the request; after that, HttpURLConnection no longer accepts output.
            writeJson(connection, buildRunRequest(agentCoreBridgeRunRequest));
            int statusCode = connection.getResponseCode();
            // The IllegalStateException thrown here is caught by the RuntimeException branch
            // below, which disconnects before rethrowing, so a rejected run leaks no connection.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("AgentCoreBridge run stream failed, status=" + statusCode
                        + ", body=" + readResponse(connection));
            }
            AgentCoreBridgeRunStream runStream = new AgentCoreBridgeRunStream();
            runStream.setThreadId(threadId);
            // The run id is parsed from Content-Location. For "/threads/t1/runs/r9?x=1" it is
            // "r9"; with no header the id stays null, and the stream is still returned.
            runStream.setRunId(resolveRunId(connection.getHeaderField("Content-Location")));
            runStream.setConnection(connection);
            runStream.setInputStream(connection.getInputStream());
            FineLoggerFactory.getLogger().info("AgentCoreBridge run stream opened, threadId={}, runId={}",
                    threadId, runStream.getRunId());
            return runStream;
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

    /**
     * Reattaches to a run that is already running, using GET instead of POST because the suffix
     * has no "/runs/stream". A non-blank lastEventId is sent as the Last-Event-ID header so the
     * server can resume after that event; without one, no header is sent. The returned run id is
     * the argument, not a header value. Connection ownership and cleanup follow openRunStream.
     */
    @Override
    public AgentCoreBridgeRunStream joinRunStream(String threadId, String runId, String lastEventId) {
        if (StringUtils.isBlank(threadId) || StringUtils.isBlank(runId)) {
            throw new IllegalArgumentException("threadId and runId are required");
        }
        HttpURLConnection connection = null;
        try {
            connection = openRunSseConnection("/api/threads/" + encodePath(threadId)
                    + "/runs/" + encodePath(runId) + "/join", lastEventId);
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("AgentCoreBridge join stream failed, status=" + statusCode
                        + ", body=" + readResponse(connection));
            }
            AgentCoreBridgeRunStream runStream = new AgentCoreBridgeRunStream();
            runStream.setThreadId(threadId);
            runStream.setRunId(runId);
            runStream.setConnection(connection);
            runStream.setInputStream(connection.getInputStream());
            FineLoggerFactory.getLogger().info(
                    "AgentCoreBridge run stream joined, threadId={}, runId={}, lastEventId={}",
                    threadId, runId, lastEventId);
            return runStream;
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            FineLoggerFactory.getLogger().error(
                    "AgentCoreBridge join stream request failed, threadId={}, runId={}",
                    threadId, runId, e);
            throw new IllegalStateException("AgentCoreBridge join stream request failed", e);
        } catch (RuntimeException e) {
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * Cancels one specific run. Blank thread or run ids make this a silent no-op. A blank action
     * defaults to "interrupt", otherwise it is trimmed, so "  rollback " is sent as "rollback".
     * wait=false asks for an immediate reply instead of one after the run stops. Errors are logged
     * and swallowed.
     */
    @Override
    public void cancelRun(String threadId, String runId, String action) {
        if (StringUtils.isBlank(threadId) || StringUtils.isBlank(runId)) {
            return;
        }
        String safeAction = StringUtils.isBlank(action) ? "interrupt" : action.trim();
        String suffix = "/api/threads/" + encodePath(threadId) + "/runs/" + encodePath(runId)
                + "/cancel?action=" + encodeQuery(safeAction) + "&wait=false";
        try {
            HttpRequestUtil.post(getUrl(suffix), "");
            FineLoggerFactory.getLogger().info(
                    "AgentCoreBridge run cancel requested, threadId={}, runId={}, action={}",
                    threadId, runId, safeAction);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "AgentCoreBridge run cancel failed, threadId={}, runId={}",
                    threadId, runId, e);
        }
    }

    /**
     * The request itself is done in getArtifactPreview0; its exceptions pass through the handler
     * together with the given message, and the handler decides what reaches the caller.
     */
    @Override
    public AgentCoreBridgeArtifact getArtifactPreview(String threadId, String path, String userId) {
        return aiExceptionHandler.handleConnectorException(
                () -> getArtifactPreview0(threadId, path, userId),
                "agent_core_bridge get artifact failed");
    }
    /**
     * Reads the whole artifact into memory and always disconnects in finally, since the bytes are
     * fully copied before returning; large files should go through streamArtifact instead.
     */
    private AgentCoreBridgeArtifact getArtifactPreview0(String threadId, String path, String userId) {
        HttpURLConnection connection = null;
        try {
            // download=false with no format or page; the user id, if any, is normalized into the
            // query.
            URL url = new URL(buildArtifactUrl(threadId, path, false, null, null, userId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                String responseBody = readResponse(connection);
                // A 404 is reported as AgentArtifactNotFoundException so callers can tell a
                // missing file from other failures. It is unchecked and not an IOException, so the
                // catch below does not rewrap it.
                if (statusCode == 404) {
                    throw new AgentArtifactNotFoundException(
                            "agent_core_bridge artifact not found, status=" + statusCode
                                    + ", body=" + responseBody);
                }
                throw new IllegalStateException("agent_core_bridge get artifact failed, status=" + statusCode
                        + ", body=" + responseBody);
            }
            AgentCoreBridgeArtifact artifact = new AgentCoreBridgeArtifact();
            artifact.setContent(readBytes(connection.getInputStream()));
            artifact.setContentType(connection.getContentType());
            artifact.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            // The name comes from Content-Disposition when present, otherwise from the last
            // segment of the requested path.
            artifact.setFileName(resolveFileName(artifact.getContentDisposition(), path));
            return artifact;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge get artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge get artifact failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unlike the preview, a non-2xx status does not throw. The error body is returned as the
     * stream together with its status code, so callers must check getStatusCode before treating
     * the content as the file. Closing the returned stream disconnects the connection.
     */
    @Override
    public AgentCoreBridgeArtifactStream streamArtifact(String threadId, String path, String format,
                                                        Integer page, String userId) {
        HttpURLConnection connection = null;
        // The success flag marks that ownership has passed to the returned object; until then, the
        // finally block disconnects on any exception, checked or not.
        boolean success = false;
        try {
            URL url = new URL(buildArtifactUrl(threadId, path, true, format, page, userId));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            int statusCode = connection.getResponseCode();
            FineLoggerFactory.getLogger().info(
                    "AgentCoreBridge stream artifact response, threadId={}, path={}, targetPath={}, status={}",
                    threadId, path, url.getPath(), statusCode);
            // getErrorStream can be null when the server sent no body; the managed-stream wrapper
            // turns that into an empty stream so callers always get something to read and close.
            InputStream responseStream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            AgentCoreBridgeArtifactStream artifactStream = new AgentCoreBridgeArtifactStream();
            artifactStream.setInputStream(createConnectionManagedStream(connection, responseStream));
            artifactStream.setContentType(connection.getContentType());
            artifactStream.setContentDisposition(connection.getHeaderField("Content-Disposition"));
            artifactStream.setFileName(resolveFileName(artifactStream.getContentDisposition(), path));
            artifactStream.setStatusCode(statusCode);
            success = true;
            return artifactStream;
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge stream artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge stream artifact failed", e);
        } finally {
            if (!success && connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Asks the remote service to install a thread artifact as a skill. It posts {"creatorId",
     * "overwrite"}, with the creator id normalized by CustomSkillCreatorIdUtil. It returns the
     * whole reply parsed by fastjson, not just its data part as uploadPptxTemplate does. The
     * connection is always disconnected, because the body is read fully before returning.
     */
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
            body.put("creatorId", CustomSkillCreatorIdUtil.normalizeForAi(creatorId));
            body.put("overwrite", overwrite);
            writeJson(connection, body);

            int statusCode = connection.getResponseCode();
            // The body is read before the status check so that it can go into the failure message;
            // readResponse itself picks the error stream for statuses of 400 and above.
            String responseBody = readResponse(connection);
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("agent_core_bridge install skill artifact failed, status=" + statusCode
                        + ", body=" + responseBody);
            }
            return JSON.parseObject(responseBody);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge install skill artifact failed, threadId={}, path={}", threadId, path, e);
            throw new IllegalStateException("agent_core_bridge install skill artifact failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a presentation template as multipart/form-data to the agent's parse endpoint and
     * returns the reply's "data" object. An empty JSONObject comes back when the reply or its data
     * is missing. Empty or null file bytes are rejected before any connection opens.
     */
    @Override
    public JSONObject uploadPptxTemplate(String agentName,
                                         String fileName,
                                         byte[] fileBytes,
                                         String templateId,
                                         String templateName,
                                         PptxTemplateFillSkillCustomConfig customConfig) {
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        HttpURLConnection connection = null;
        try {
            // The same boundary string must appear in the Content-Type header and between the
            // parts, so it is created once and passed to both.
            String boundary = "----FineAIPptxTemplate" + System.currentTimeMillis();
            URL url = new URL(getUrl(buildPptxTemplateParsePath(agentName)));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // The whole multipart body is built in memory first so that an exact Content-Length
            // can be sent with the request.
            byte[] body = buildPptxTemplateUploadBody(boundary, fileName, fileBytes, templateId, templateName, customConfig);
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }
            int statusCode = connection.getResponseCode();
            String responseBody = readResponse(connection);
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("agent_core_bridge pptx template upload failed, status=" + statusCode
                        + ", body=" + responseBody);
            }
            return parseResponseData(responseBody);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge pptx template upload failed, agentName={}, fileName={}", agentName, fileName, e);
            throw new IllegalStateException("agent_core_bridge pptx template upload failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public byte[] getPptxTemplateRevisionAsset(String agentName, String revisionId, String assetPath) {
        if (StringUtils.isBlank(assetPath)) {
            throw new IllegalArgumentException("assetPath is required");
        }
        if (StringUtils.isBlank(revisionId)) {
            throw new IllegalArgumentException("revisionId is required");
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(buildPptxTemplateRevisionAssetUrl(agentName, revisionId, assetPath));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoInput(true);
            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("agent_core_bridge pptx template revision asset read failed, status="
                        + statusCode + ", body=" + readResponse(connection));
            }
            return readBytes(connection.getInputStream());
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(
                    "agent_core_bridge pptx template revision asset read failed, agentName={}, revisionId={}, assetPath={}",
                    agentName, revisionId, assetPath, e);
            throw new IllegalStateException("agent_core_bridge pptx template revision asset read failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The agent id is normalized before encoding. For example, "Sales Bot" becomes "sales-bot",
     * which gives "/agent/agents/sales-bot/pptx/template/parse".
     */
    private String buildPptxTemplateParsePath(String agentName) {
        if (StringUtils.isBlank(agentName)) {
            throw new IllegalArgumentException("agentName is required");
        }
        return "/agent/agents/" + encodePath(normalizeBridgeIdentifier(agentName, "agent")) + "/pptx/template/parse";
    }

    private String buildPptxTemplateAssetPath(String agentName) {
        if (StringUtils.isBlank(agentName)) {
            throw new IllegalArgumentException("agentName is required");
        }
        return "/agent/agents/" + encodePath(normalizeBridgeIdentifier(agentName, "agent")) + "/pptx/template-assets";
    }

    /**
     * The revision id goes through encodePathSegment, which percent-encodes slashes as %2F instead
     * of removing them. The asset path travels as a query parameter, so it may keep its own
     * slashes.
     */
    private String buildPptxTemplateRevisionAssetUrl(String agentName, String revisionId, String assetPath) {
        return getUrl(buildPptxTemplateAssetPath(agentName) + "/" + encodePathSegment(revisionId)
                + "/asset?path=" + encodeQuery(assetPath));
    }

    /**
     * Parts are written in a fixed order: template_id, template_name, existing_config (the current
     * config serialized by CopilotUtils), then the file, then the closing delimiter. Text parts
     * with blank values are left out entirely.
     */
    private byte[] buildPptxTemplateUploadBody(String boundary,
                                               String fileName,
                                               byte[] fileBytes,
                                               String templateId,
                                               String templateName,
                                               PptxTemplateFillSkillCustomConfig customConfig) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        writeMultipartText(outputStream, boundary, "template_id", templateId);
        writeMultipartText(outputStream, boundary, "template_name", templateName);
        writeMultipartText(outputStream, boundary, "existing_config", customConfig == null ? null : CopilotUtils.write(customConfig));
        writeMultipartFile(outputStream, boundary, "file", fileName, fileBytes);
        // The CRLF at the start ends the file part, because writeMultipartFile stops right after
        // the raw bytes; the trailing "--" marks the last boundary.
        outputStream.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return outputStream.toByteArray();
    }

    private void writeMultipartText(ByteArrayOutputStream outputStream,
                                    String boundary,
                                    String name,
                                    String value) throws IOException {
        // A blank value produces no part at all, so the server sees the field as absent rather
        // than empty.
        if (StringUtils.isBlank(value)) {
            return;
        }
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write(value.getBytes(StandardCharsets.UTF_8));
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private void writeMultipartFile(ByteArrayOutputStream outputStream,
                                    String boundary,
                                    String name,
                                    String fileName,
                                    byte[] fileBytes) throws IOException {
        // A blank file name defaults to "template.pptx". The part's content type is always the
        // presentation MIME type, whatever the name says.
        String resolvedFileName = StringUtils.isBlank(fileName) ? "template.pptx" : fileName.trim();
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + resolvedFileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write("Content-Type: application/vnd.openxmlformats-officedocument.presentationml.presentation\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        outputStream.write(fileBytes);
    }

    /**
     * Prepares, but does not send, a POST for the /agent/runs/stream endpoint with event-stream
     * accept and JSON content headers. Nothing goes over the wire until the caller writes a body
     * or reads the response.
     */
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
     * One helper serves both start and join. A suffix containing "/runs/stream" becomes a POST
     * with JSON content type and output enabled; any other suffix becomes a GET. no-cache and the
     * event-stream Accept header are sent on both.
     */
    private HttpURLConnection openRunSseConnection(String suffix, String lastEventId) throws IOException {
        URL url = new URL(getUrl(suffix));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(suffix.contains("/runs/stream") ? "POST" : "GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (StringUtils.isNotBlank(lastEventId)) {
            connection.setRequestProperty("Last-Event-ID", lastEventId.trim());
        }
        // The check reads back the method that was actually set, so the content type and output
        // flag are only added for POST and a GET join stays bodiless.
        if ("POST".equals(connection.getRequestMethod())) {
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Builds the body for starting a streamed run. assistant_id is the normalized agent id, or a
     * fresh "agent-<uuid>" when there is none. agent_config is sent only when an agent bean
     * exists; input, context, config and metadata are always present. The streaming options are
     * fixed values that no field of the request bean changes.
     */
    private JSONObject buildRunRequest(AgentCoreBridgeRunRequest request) {
        AgentBean agentBean = request.getAgentBean();
        AgentInput input = request.getInput();
        AgentSession session = request.getSession();
        JSONObject body = new JSONObject();
        body.put("assistant_id", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        if (agentBean != null) {
            body.put("agent_config", buildInlineAgentConfig(agentBean, resolveFineUserName(session)));
        }
        body.put("input", buildRunInput(input));
        body.put("context", buildRunContext(agentBean, input, session, request.getThinkingEnabled()));
        body.put("config", buildRunConfig(session, agentBean, input));
        body.put("metadata", buildRunMetadata(request));

        // The key is added only when set, so a normal run carries no continue_from_checkpoint
        // field at all rather than false.
        if (request.isContinueFromCheckpoint()) {
            body.put("continue_from_checkpoint", Boolean.TRUE);
        }

        // The configured address is looked up again here, in the context and in
        // config.configurable, so each of those sections carries its own copy; an empty address
        // omits the key in all three.
        String solberixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solberixAddress)) {
            body.put("solberix_address", solberixAddress);
        }
        // Asks for three event kinds (values, messages and custom) and no subgraph events.
        JSONArray streamMode = new JSONArray();
        streamMode.add("values");
        streamMode.add("messages");
        streamMode.add("custom");
        body.put("stream_mode", streamMode);
        body.put("stream_subgraphs", Boolean.FALSE);
        body.put("on_disconnect", "continue");
        body.put("on_completion", "keep");
        body.put("multitask_strategy", "reject");

        // Per-user MCP headers are attached only when a user id can be resolved and the agent has
        // a non-blank id, because buildMcpHeaders trims both and would fail on null.
        String mcpUserId = resolveMcpUserId(input, session);
        if (StringUtils.isNotBlank(mcpUserId) && agentBean != null && StringUtils.isNotBlank(agentBean.getId())) {
            body.put("mcp_headers", buildMcpHeaders(mcpUserId, agentBean, request.getRunScene()));
        }
        return body;
    }

    /**
     * Flatter run body used inside a scheduled-push request. It carries message, thread_id,
     * context, optional agent_config, mcp_headers and files, but none of the input, config,
     * metadata or streaming fields of buildRunRequest. A null input sends an empty message, and a
     * null session sends a null thread_id.
     */
    private JSONObject buildNativeRunRequest(AgentCoreBridgeRunRequest request) {
        AgentBean agentBean = request.getAgentBean();
        AgentInput input = request.getInput();
        AgentSession session = request.getSession();
        JSONObject body = new JSONObject();
        body.put("message", input == null ? "" : input.getQuery());
        body.put("thread_id", session == null ? null : session.getSessionId());
        body.put("context", buildRunContext(agentBean, input, session, request.getThinkingEnabled()));
        if (request.isContinueFromCheckpoint()) {
            body.put("continue_from_checkpoint", Boolean.TRUE);
        }
        if (agentBean != null) {
            body.put("agent_config", buildInlineAgentConfig(agentBean, resolveFineUserName(session)));
        }
        String mcpUserId = resolveMcpUserId(input, session);
        if (StringUtils.isNotBlank(mcpUserId) && agentBean != null && StringUtils.isNotBlank(agentBean.getId())) {
            body.put("mcp_headers", buildMcpHeaders(mcpUserId, agentBean, request.getRunScene()));
        }
        if (input != null && input.getFiles() != null && !input.getFiles().isEmpty()) {
            body.put("files", input.getFiles());
        }
        return body;
    }

    /**
     * Wraps the query as a single user message. A null input or blank query gives {"messages":
     * []}, and any files are then not sent. When files exist they are attached twice: under the
     * message's additional_kwargs and at the root of the input.
     */
    private JSONObject buildRunInput(AgentInput input) {
        JSONObject root = new JSONObject();
        JSONArray messages = new JSONArray();
        if (input == null || StringUtils.isBlank(input.getQuery())) {
            root.put("messages", messages);
            return root;
        }
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", input.getQuery());
        if (input != null && input.getFiles() != null && !input.getFiles().isEmpty()) {
            JSONObject additional = new JSONObject();
            additional.put("files", input.getFiles());
            message.put("additional_kwargs", additional);
        }
        messages.add(message);
        root.put("messages", messages);
        if (input != null && input.getFiles() != null && !input.getFiles().isEmpty()) {
            root.put("files", input.getFiles());
        }
        return root;
    }

    /**
     * Shared by both run bodies. thinking_enabled defaults to true, plan_mode, subagent_enabled
     * and recursion_limit (10000) are fixed, and parameters are copied only when non-empty.
     * Missing agent or user ids are replaced by random prefixed identifiers.
     */
    private JSONObject buildRunContext(AgentBean agentBean,
                                       AgentInput input,
                                       AgentSession session,
                                       Boolean thinkingEnabled) {
        JSONObject context = new JSONObject();
        context.put("agent_name", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        context.put("locale", resolveLocaleString(session));
        // The user id comes from the input first and the session second; see resolveMcpUserId.
        context.put("user_id", normalizeBridgeIdentifier(resolveMcpUserId(input, session), "user"));
        context.put("thinking_enabled", resolveThinkingEnabled(thinkingEnabled));
        context.put("plan_mode", Boolean.TRUE);
        context.put("subagent_enabled", Boolean.FALSE);
        context.put("recursion_limit", 10000);
        String fineUserName = resolveFineUserName(session);
        if (StringUtils.isNotEmpty(fineUserName)) {
            context.put("current_bi_user_name", fineUserName);
        }
        String solberixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solberixAddress)) {
            context.put("solberix_address", solberixAddress);
        }
        if (input != null && input.getParameters() != null && !input.getParameters().isEmpty()) {
            context.put("parameters", input.getParameters());
        }
        return context;
    }

    /**
     * Only an explicit false turns thinking off; null means the caller did not choose, and it is
     * sent as true.
     */
    private Boolean resolveThinkingEnabled(Boolean thinkingEnabled) {
        return thinkingEnabled == null ? Boolean.TRUE : thinkingEnabled;
    }

    /**
     * Repeats the thread, agent and user identity under config.configurable, normalized in the
     * same way as in the context.
     */
    private JSONObject buildRunConfig(AgentSession session, AgentBean agentBean, AgentInput input) {
        JSONObject config = new JSONObject();
        JSONObject configurable = new JSONObject();
        configurable.put("thread_id", session == null ? null : session.getSessionId());
        configurable.put("agent_name", normalizeBridgeIdentifier(agentBean == null ? null : agentBean.getId(), "agent"));
        configurable.put("user_id", normalizeBridgeIdentifier(resolveMcpUserId(input, session), "user"));
        String solberixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solberixAddress)) {
            configurable.put("solberix_address", solberixAddress);
        }
        config.put("configurable", configurable);
        return config;
    }

    /**
     * Unlike context and config, the metadata keeps the raw session id and agent id under
     * camelCase keys, so they can be matched back to this plugin's own records.
     */
    private JSONObject buildRunMetadata(AgentCoreBridgeRunRequest request) {
        JSONObject metadata = new JSONObject();
        metadata.put("sessionId", request.getSession() == null ? null : request.getSession().getSessionId());
        metadata.put("queryId", request.getQueryId());
        metadata.put("agentId", request.getAgentBean() == null ? null : request.getAgentBean().getId());
        return metadata;
    }

    /**
     * A null result from AgentLocaleUtils falls back to Locale.CHINA, sent as "zh_CN".
     */
    private String resolveLocaleString(AgentSession session) {
        Locale locale = AgentLocaleUtils.resolveLocale(session);
        return locale == null ? Locale.CHINA.toString() : locale.toString();
    }

    /**
     * Blank values are skipped, so an input with a blank user id falls back to the session's user
     * id; null means no user is known.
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

    /**
     * Builds the auth headers from the trimmed user and agent ids, then adds the run scene's enum
     * name as X-Agent-Run-Scene. The put requires McpAuthHeaderBuilder to return a mutable map.
     */
    private Map<String, String> buildMcpHeaders(String userId, AgentBean agentBean, AgentRunScene runScene) {
        Map<String, String> headers = McpAuthHeaderBuilder.build(userId.trim(), agentBean.getId().trim());
        if (runScene != null) {
            headers.put("X-Agent-Run-Scene", runScene.name());
        }
        return headers;
    }

    /**
     * Prefers the trimmed name from the session's UserAuthority and falls back to the session's
     * own user name, trimmed or null when blank. A null session gives null.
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

    /**
     * Builds the same context shape as buildRunContext but with fewer fallbacks. It dereferences
     * agentBean and input directly, so both must be non-null; it always sends thinking_enabled
     * true, takes the user id only from the input, and sends no parameters.
     */
    private JSONObject buildContext(AgentBean agentBean, AgentInput input, AgentSession session) {
        JSONObject context = new JSONObject();
        context.put("agent_name", normalizeBridgeIdentifier(agentBean.getId(), "agent"));
        context.put("locale", resolveLocaleString(session));
        context.put("user_id", normalizeBridgeIdentifier(input.getUserId(), "user"));
        context.put("thinking_enabled", Boolean.TRUE);
        context.put("plan_mode", Boolean.TRUE);
        context.put("subagent_enabled", Boolean.FALSE);
        context.put("recursion_limit", 10000);
        String fineUserName = resolveFineUserName(session);
        if (StringUtils.isNotEmpty(fineUserName)) {
            context.put("current_bi_user_name", fineUserName);
        }
        String solberixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isNotEmpty(solberixAddress)) {
            context.put("solberix_address", solberixAddress);
        }
        return context;
    }

    /**
     * Builds the full inline agent definition. It holds the normalized name, a description (""
     * when null), a runtime prompt, the skill list and tool groups, per-skill settings, knowledge
     * texts, and the LLM, MCP and summarization settings. Optional sections are left out when
     * empty or unavailable.
     */
    private JSONObject buildInlineAgentConfig(AgentBean agentBean, String fineUserName) {
        JSONObject config = new JSONObject();
        config.put("name", normalizeBridgeIdentifier(trimToNull(agentBean.getId()), "agent"));
        config.put("description", agentBean.getDescription() == null ? "" : agentBean.getDescription());
        config.put("soul", AgentCoreBridgePromptBuilder.buildRuntimeSoul(agentBean, fineUserName));

        List<String> skills = new ArrayList<>();
        // A LinkedHashSet keeps insertion order and drops duplicates, so the public groups come
        // first, each scenario's groups follow in first-seen order, and a group named twice is
        // sent once.
        Set<String> toolGroups = new LinkedHashSet<>(SkillScenarioMapping.PUBLIC_TOOL_GROUPS);

        // An agent with any configured skills gets only those; an agent with none gets every skill
        // the catalog marks as included by default.
        if (agentBean.getSkillConfigs() != null && !agentBean.getSkillConfigs().isEmpty()) {
            collectConfiguredSkills(agentBean, skills, toolGroups);
        } else {
            collectDefaultAvailableSkills(agentBean, skills, toolGroups);
        }
        // find-skills is always added after the others, so it is last in the list unless an
        // earlier step already added it.
        ensureFindSkillsAvailable(skills, toolGroups);

        if (!skills.isEmpty()) {
            config.put("skills", skills);
        }
        config.put("tool_groups", new ArrayList<>(toolGroups));
        JSONObject skillConfig = new JSONObject();
        // Every non-null skill with an id is sent in skill_config, whether or not it became a
        // bridge skill above. The key is the trimmed id, so two skills whose ids differ only in
        // surrounding spaces share a key, and the later one wins.
        if (agentBean.getSkillConfigs() != null) {
            for (SkillBean skillBean : agentBean.getSkillConfigs()) {
                if (skillBean == null || skillBean.getId() == null) {
                    continue;
                }
                List<DatasourceRef> datasourceRefs = DatasourceRefResolver.resolve(skillBean.getDatasourceIds());
                // The resolved datasource references are stored on the caller's SkillBean itself
                // before serialization, so the bean is changed as a side effect of building the
                // request.
                skillBean.setDatasourceRefs(datasourceRefs);
                // The bean goes through CopilotUtils and is parsed back with fastjson, so the
                // field names and formats in skill_config follow CopilotUtils' serialization.
                JSONObject skillJson = JSON.parseObject(CopilotUtils.write(skillBean));
                skillConfig.put(skillBean.getId().trim(), skillJson);
            }
        }
        if (!skillConfig.isEmpty()) {
            config.put("skill_config", skillConfig);
        }
        appendKnowledgeTexts(config, agentBean);
        // The LLM config is loaded once and used for both llm_config and summarization. When none
        // resolves, llm_config is omitted, and summarization is still built from a null model name
        // and a null window size.
        LLMConfigBean llmConfigBean = resolveLLMConfig(agentBean);
        JSONObject llmConfig = buildInlineLlmConfig(llmConfigBean);
        if (llmConfig != null) {
            config.put("llm_config", llmConfig);
        }
        JSONObject mcpConfig = buildInlineMcpConfig(agentBean, fineUserName);
        if (mcpConfig != null) {
            config.put("mcp_config", mcpConfig);
        }
        config.put("summarization", BridgeSummarizationConfig.forModel(
                llmConfigBean == null ? null : llmConfigBean.getName(),
                llmConfigBean == null ? null : llmConfigBean.getContextWindowTokens()).toJson());
        return config;
    }

    /**
     * Adds knowledge_texts from the agent's knowledge spaces; a null or empty result leaves the
     * key out.
     */
    private void appendKnowledgeTexts(JSONObject agentConfig, AgentBean agentBean) {
        List<String> knowledgeTexts = knowledgeBridgePayloadAssembler
                .buildKnowledgeTexts(agentBean.getKnowledgeSpaceIds());
        if (knowledgeTexts == null || knowledgeTexts.isEmpty()) {
            return;
        }
        JSONArray texts = new JSONArray();
        texts.addAll(knowledgeTexts);
        agentConfig.put("knowledge_texts", texts);
    }

    /**
     * Handles each configured skill in one of three ways. A custom skill with an id is added by
     * that id with the skill-creator groups. A skill id known to the catalog is added as itself.
     * Otherwise the skill named by its scenario mapping is added. Whenever a scenario mapping is
     * found, its tool groups are added too; the scenario comes from the skill's category or,
     * failing that, from the catalog.
     */
    private void collectConfiguredSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        for (SkillBean skillBean : agentBean.getSkillConfigs()) {
            if (skillBean == null) {
                continue;
            }
            if (collectAsCustomSkill(skillBean, skills, toolGroups)) {
                continue;
            }

            String skillId = trimToNull(skillBean.getId());
            if (skillId != null && FineAIAvailableSkillCatalog.contains(skillId)) {
                addBridgeSkill(skills, skillId);
            }

            SkillScenarioType scenario = skillBean.getCategory();
            if (scenario == null && skillId != null) {
                scenario = FineAIAvailableSkillCatalog.resolveScenario(skillId);
            }
            SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
            // For example, id "x" unknown to the catalog with category C adds C's mapped skill and
            // C's groups; a catalog id "y" with no category adds "y" plus the groups of the
            // scenario the catalog reports for it.
            if ((skillId == null || !FineAIAvailableSkillCatalog.contains(skillId)) && mapping != null) {
                addBridgeSkill(skills, mapping.getSkill());
            }
            if (mapping != null) {
                toolGroups.addAll(mapping.getToolGroups());
            }
        }
    }

    /**
     * Returns true only when the skill is of type CUSTOM, its config is a CustomSkillCustomConfig
     * and the custom skill id is non-blank. In that case the id is added with the SKILL_CREATOR
     * scenario's tool groups. On false, the caller processes the skill through the catalog path
     * instead.
     */
    private boolean collectAsCustomSkill(SkillBean skillBean, List<String> skills, Set<String> toolGroups) {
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
        SkillScenarioMapping mapping = SkillScenarioMapping.get(SkillScenarioType.SKILL_CREATOR);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
        return true;
    }

    /**
     * Adds every non-blank id from the catalog's default list with its scenario's tool groups. An
     * empty list is logged and adds nothing. Any exception is logged and swallowed, keeping
     * whatever skills and groups were added before it, so a run can start with a partial set.
     */
    private void collectDefaultAvailableSkills(AgentBean agentBean, List<String> skills, Set<String> toolGroups) {
        try {
            List<String> availableSkillIds = FineAIAvailableSkillCatalog.getIncludedSkillIds();
            if (availableSkillIds.isEmpty()) {
                FineLoggerFactory.getLogger().info("No available skills resolved for default agent config, agentId={}",
                        agentBean.getId());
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

    /**
     * Guarantees the find-skills skill and, when the catalog maps it to a scenario, that
     * scenario's tool groups.
     */
    private void ensureFindSkillsAvailable(List<String> skills, Set<String> toolGroups) {
        addBridgeSkill(skills, "find-skills");
        SkillScenarioType scenario = FineAIAvailableSkillCatalog.resolveScenario("find-skills");
        SkillScenarioMapping mapping = scenario == null ? null : SkillScenarioMapping.get(scenario);
        if (mapping != null) {
            toolGroups.addAll(mapping.getToolGroups());
        }
    }

    /**
     * Trims the value, ignores blank ones and keeps only the first occurrence, so the list stays
     * ordered and free of duplicates.
     */
    private void addBridgeSkill(List<String> skills, String skill) {
        String value = trimToNull(skill);
        if (value != null && !skills.contains(value)) {
            skills.add(value);
        }
    }

    /**
     * With no configured servers and the built-in MCP disabled, the section is still sent with
     * builtin_enabled false and an empty servers map. Each server is keyed by its trimmed name, or
     * its id when the name is blank; entries with neither are skipped, and a later server with the
     * same key replaces an earlier one.
     */
    private JSONObject buildInlineMcpConfig(AgentBean agentBean, String fineUserName) {
        List<MCPConfigBean> mcpConfigs = resolveMcpConfigs(agentBean);
        boolean builtinEnabled = agentBean != null && agentBean.isEnableBuiltinMcp();
        // With no configured servers and the built-in MCP enabled, nothing needs to be sent
        if ((mcpConfigs == null || mcpConfigs.isEmpty()) && builtinEnabled) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("builtin_enabled", builtinEnabled);
        JSONObject servers = new JSONObject();
        if (mcpConfigs != null) {
            for (MCPConfigBean mcpConfigBean : mcpConfigs) {
                if (mcpConfigBean == null) {
                    continue;
                }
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

    /**
     * Returns only the enabled configs among the agent's ids. A missing service, missing agent,
     * empty id list or failed load yields an empty list, and the failure is logged, so the run
     * continues without those servers.
     */
    private List<MCPConfigBean> resolveMcpConfigs(AgentBean agentBean) {
        if (mcpConfigService == null) {
            return new ArrayList<>();
        }
        try {
            if (agentBean == null || agentBean.getMcpConfigIds() == null || agentBean.getMcpConfigIds().isEmpty()) {
                return new ArrayList<>();
            }
            return mcpConfigService.getEnabledMCPConfigsByIds(agentBean.getMcpConfigIds());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load inline MCP configs failed, agentId={}",
                    agentBean == null ? null : agentBean.getId(), e);
            return new ArrayList<>();
        }
    }

    /**
     * A null enabled flag counts as enabled; only an explicit false disables the server. The
     * transport is lower-cased with the root locale, so "SSE" is sent as "sse". Optional fields
     * such as description, url, headers, command, args, env and oauth are added only when they
     * have content. Headers go through McpAuthHeaderBuilder with the current user name.
     */
    private JSONObject buildMcpServerJson(MCPConfigBean mcpConfigBean, String fineUserName) {
        JSONObject server = new JSONObject();
        server.put("enabled", !Boolean.FALSE.equals(mcpConfigBean.getEnabled()));
        String transport = trimToNull(mcpConfigBean.getTransport());
        if (transport != null) {
            server.put("type", transport.toLowerCase(Locale.ROOT));
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getDescription())) {
            server.put("description", mcpConfigBean.getDescription());
        }
        if (StringUtils.isNotBlank(mcpConfigBean.getUrl())) {
            server.put("url", mcpConfigBean.getUrl());
        }
        Map<String, String> headers = McpAuthHeaderBuilder.resolveConfigHeaders(mcpConfigBean.getHeaders(), fineUserName);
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

    /**
     * Exposes the same llm_config JSON used in run requests; null when the agent has no resolvable
     * LLM config.
     */
    @Override
    public JSONObject buildLlmConfigJson(AgentBean agentBean) {
        return buildInlineLlmConfig(resolveLLMConfig(agentBean));
    }

    /**
     * Validation runs outside the try, so a missing key, endpoint or model name reaches the caller
     * as IllegalArgumentException. Every later failure becomes a result with success false: an
     * empty reply, a reported failure or an exception. Apart from the validation exceptions, a
     * non-null result is returned.
     */
    @Override
    public AgentCoreBridgeLlmTestResult testLLMConfig(LLMConfigBean bean) {
        validateLlmConfig(bean, true);
        try {
            JSONObject body = buildLlmRequestBody(bean);
            String response = HttpRequestUtil.post(getUrl("/agent/llm/test"), body.toJSONString());
            AgentCoreBridgeResponse<AgentCoreBridgeLlmTestResult> wrapper = parseResponse(response, AgentCoreBridgeLlmTestResult.class);
            AgentCoreBridgeLlmTestResult result = wrapper == null ? null : wrapper.getData();
            if (result == null) {
                AgentCoreBridgeLlmTestResult fallback = new AgentCoreBridgeLlmTestResult();
                fallback.setSuccess(Boolean.FALSE);
                fallback.setErrorMessage("agent_core_bridge returned empty llm test result");
                FineLoggerFactory.getLogger().error("Bridge LLM test failed, llm={}, error={}",
                        bean.getName(), fallback.getErrorMessage());
                return fallback;
            }
            if (!Boolean.TRUE.equals(result.getSuccess())) {
                FineLoggerFactory.getLogger().error("Bridge LLM test failed, llm={}, error={}",
                        bean.getName(), result.getErrorMessage());
            }
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge LLM test request failed, llm={}", bean.getName(), e);
            AgentCoreBridgeLlmTestResult result = new AgentCoreBridgeLlmTestResult();
            result.setSuccess(Boolean.FALSE);
            result.setErrorMessage(e.getMessage());
            return result;
        }
    }

    /**
     * A blank address fails immediately with no request. An empty reply is reported with the
     * failure type for a connection failure from the server to the agent service. An exception
     * gives a failure result whose failure type is left unset.
     */
    @Override
    public AgentCoreBridgeSolbeRixAddressTestResult testSolbeRixAddress(String address) {
        if (StringUtils.isBlank(address)) {
            AgentCoreBridgeSolbeRixAddressTestResult result = new AgentCoreBridgeSolbeRixAddressTestResult();
            result.setSuccess(Boolean.FALSE);
            result.setErrorMessage("SolbeRix address cannot be empty");
            return result;
        }
        try {
            JSONObject body = buildSolbeRixAddressTestBody(address);
            String response = HttpRequestUtil.post(
                    getUrl("/agent/solberix/address/test"),
                    body.toJSONString()
            );
            AgentCoreBridgeResponse<AgentCoreBridgeSolbeRixAddressTestResult> wrapper =
                    parseResponse(response, AgentCoreBridgeSolbeRixAddressTestResult.class);
            AgentCoreBridgeSolbeRixAddressTestResult result = wrapper == null ? null : wrapper.getData();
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
        JSONObject body = new JSONObject();
        // The address is trimmed before sending, and the plugin version from the current plugin
        // context goes with it.
        body.put("address", address.trim());
        body.put("plugin_version", PluginContexts.currentContext().getVersion());
        return body;
    }

    /**
     * The model name is not required here, since listing models is how one is chosen. Any failure,
     * an empty reply or success not equal to true returns an empty list, so callers cannot tell
     * "no models" from an error except through the log.
     */
    @Override
    public List<String> fetchLLMModels(LLMConfigBean bean) {
        validateLlmConfig(bean, false);
        try {
            JSONObject body = buildLlmRequestBody(bean);
            String response = HttpRequestUtil.post(getUrl("/agent/llm/models"), body.toJSONString());
            AgentCoreBridgeResponse<AgentCoreBridgeLlmModelsResult> wrapper = parseResponse(response, AgentCoreBridgeLlmModelsResult.class);
            AgentCoreBridgeLlmModelsResult result = wrapper == null ? null : wrapper.getData();
            if (result == null || result.getModels() == null || !Boolean.TRUE.equals(result.getSuccess())) {
                FineLoggerFactory.getLogger().error("Bridge fetch LLM models failed, endpoint={}, error={}",
                        bean.getEndPoint(), result == null ? null : result.getErrorMessage());
                return Collections.emptyList();
            }
            return result.getModels();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge fetch LLM models request failed, endpoint={}",
                    bean.getEndPoint(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Test requests use a fixed agent name "llm-test", thinking on, the public tool groups and
     * only find-skills, so results do not depend on any real agent's setup.
     */
    private JSONObject buildLlmRequestBody(LLMConfigBean bean) {
        JSONObject body = new JSONObject();
        body.put("agent_name", "llm-test");
        body.put("llm_config", buildInlineLlmConfig(bean));
        body.put("thinking_enabled", Boolean.TRUE);
        Set<String> toolGroups = new LinkedHashSet<>(SkillScenarioMapping.PUBLIC_TOOL_GROUPS);
        body.put("tool_groups", new ArrayList<>(toolGroups));
        body.put("skills", Collections.singletonList("find-skills"));
        return body;
    }

    /**
     * A null bean gives null, so the key is omitted by callers. model, api_key and base_url are
     * trimmed and become null when blank; api_version is added only when present. The use value
     * names the client class picked from the protocol.
     */
    private JSONObject buildInlineLlmConfig(LLMConfigBean llmConfigBean) {
        if (llmConfigBean == null) {
            return null;
        }
        JSONObject llmConfig = new JSONObject();
        llmConfig.put("use", resolveLlmUse(llmConfigBean.getProtocol()));
        llmConfig.put("model", trimToNull(llmConfigBean.getName()));
        llmConfig.put("api_key", trimToNull(llmConfigBean.getApiKey()));
        llmConfig.put("base_url", trimToNull(llmConfigBean.getEndPoint()));
        String apiVersion = trimToNull(llmConfigBean.getApiVersion());
        if (apiVersion != null) {
            llmConfig.put("api_version", apiVersion);
        }
        return llmConfig;
    }

    /**
     * The checks run in order: null bean, blank API key, blank endpoint, then the model name when
     * required. The first failing check decides the message.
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
     * Returns null when there is no agent, when the agent has no LLM config id, or when loading
     * fails. Failures are logged, not thrown, so a broken reference leaves the model settings out
     * of the run.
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

    /**
     * Only the AZURE provider selects the Azure client class; any other result of fromString
     * selects the default chat client class.
     */
    private String resolveLlmUse(String protocol) {
        LLMConfigProviderEnum provider = LLMConfigProviderEnum.fromString(protocol);
        if (LLMConfigProviderEnum.AZURE == provider) {
            return "langchain_openai:AzureChatOpenAI";
        }
        return "langchain_openai:ChatOpenAI";
    }

    /**
     * Makes an id safe for the remote service using lowercase letters, digits and single dashes.
     * "Sales_Bot 01" becomes "sales-bot-01", and "--A--" becomes "a". A blank id gets prefix plus
     * a new random UUID on every call. An id with no usable characters, such as "@@@", collapses
     * to "" and gets prefix plus a 16-hex-digit digest, which stays the same for the same input.
     */
    private String normalizeBridgeIdentifier(String raw, String prefix) {
        if (raw == null || raw.trim().isEmpty()) {
            return prefix + "-" + UUID.randomUUID().toString().replace("_", "-");
        }
        String normalized = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-").replaceAll("-+", "-");
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (!normalized.isEmpty()) {
            return normalized;
        }
        return prefix + "-" + digest(raw);
    }

    /**
     * Same normalization as normalizeBridgeIdentifier, but the value is trimmed first and a blank
     * id returns null instead of a random id. Callers use that null to leave the userId query
     * parameter out.
     */
    private String normalizeOptionalBridgeUserId(String raw) {
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-").replaceAll("-+", "-");
        normalized = normalized.replaceAll("^-+", "").replaceAll("-+$", "");
        if (!normalized.isEmpty()) {
            return normalized;
        }
        return "user-" + digest(raw);
    }

    /**
     * Returns the first eight bytes of the SHA-256 hash of the UTF-8 text as 16 lowercase hex
     * characters, so the same input always maps to the same suffix. If the digest cannot be
     * computed, a random UUID is used instead.
     */
    private String digest(String raw) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(raw.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 8 && i < bytes.length; i++) {
                // For a Byte argument, %02x formats the unsigned value, so byte -1 becomes "ff"
                // and byte 10 becomes "0a"; each byte always yields two characters.
                builder.append(String.format("%02x", bytes[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return UUID.randomUUID().toString().replace("_", "-");
        }
    }

    /**
     * Collapses null, empty and whitespace-only values to null and trims everything else.
     */
    private String trimToNull(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    /**
     * The body is serialized with ConversationMapper, sent as UTF-8 with an exact Content-Length,
     * and the output stream is closed. It must be called before anything reads the response
     * status.
     */
    private void writeJson(HttpURLConnection connection, JSONObject request) throws IOException {
        byte[] body = ConversationMapper.write(request).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(body);
        }
    }

    /**
     * Every reply is expected to be an envelope whose data has the given class, resolved through a
     * parametric Jackson type. A blank reply returns null, which callers read as "no data".
     * Malformed JSON becomes IllegalStateException.
     */
    private <T> AgentCoreBridgeResponse<T> parseResponse(String response, Class<T> dataClass) {
        if (StringUtils.isBlank(response)) {
            return null;
        }
        try {
            JavaType javaType = MAPPER.getTypeFactory().constructParametricType(AgentCoreBridgeResponse.class, dataClass);
            return MAPPER.readValue(response, javaType);
        } catch (Exception e) {
            throw new IllegalStateException("agent_core_bridge response parse failed", e);
        }
    }

    /**
     * Unwraps the "data" object of a reply with fastjson. A blank reply, a null root or missing
     * data each give a new empty JSONObject, so the caller never receives null.
     */
    private JSONObject parseResponseData(String response) {
        if (StringUtils.isBlank(response)) {
            return new JSONObject();
        }
        JSONObject root = JSON.parseObject(response);
        JSONObject data = root == null ? null : root.getJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Reads the error stream for statuses of 400 and above and the normal stream otherwise. A null
     * stream gives "". Lines are joined with no separator, and the stream is closed afterwards.
     * getResponseCode here returns the status already fetched by the caller.
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        InputStream stream = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * Takes the text after the last "/runs/" and drops any query. For example,
     * "/api/threads/t1/runs/abc?stream=1" gives "abc". A missing header or one without "/runs/"
     * gives null.
     */
    private String resolveRunId(String contentLocation) {
        if (StringUtils.isBlank(contentLocation)) {
            return null;
        }
        int index = contentLocation.lastIndexOf("/runs/");
        if (index < 0) {
            return null;
        }
        String runId = contentLocation.substring(index + "/runs/".length());
        int queryIndex = runId.indexOf('?');
        return queryIndex >= 0 ? runId.substring(0, queryIndex) : runId;
    }

    /**
     * Copies the stream in 4 KB chunks and closes it through try-with-resources. A null stream
     * returns an empty array.
     */
    private byte[] readBytes(InputStream stream) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        try (InputStream inputStream = stream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Wraps the response so that closing it also disconnects the connection. The disconnect
     * happens in finally even when closing the stream fails, and that IOException is rethrown
     * afterwards. A null response stream is replaced by an empty one.
     */
    private InputStream createConnectionManagedStream(HttpURLConnection connection, InputStream responseStream) {
        InputStream inputStream = responseStream == null ? new ByteArrayInputStream(new byte[0]) : responseStream;
        return new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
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

    private String buildArtifactUrl(String threadId, String path, boolean download) {
        // Shorter form with no format, page or user id.
        return buildArtifactUrl(threadId, path, download, null, null, null);
    }

    private String buildArtifactUrl(String threadId, String path, boolean download, String format, Integer page) {
        // Shorter form with no user id.
        return buildArtifactUrl(threadId, path, download, format, page, null);
    }

    /**
     * Builds the artifact URL and appends query parameters in a fixed order: download, format,
     * page, userId. hasQuery chooses between '?' and '&'. For example, download true, format " pdf
     * ", page 2 and user "Alice" give "?download=true&format=pdf&page=2&userId=alice". A blank
     * format or a null page is skipped.
     */
    private String buildArtifactUrl(String threadId, String path, boolean download, String format, Integer page, String userId) {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrl("/agent/threads/" + encodePath(threadId) + "/artifacts" + encodeArtifactPath(path)));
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
        String normalizedUserId = normalizeOptionalBridgeUserId(userId);
        if (StringUtils.isNotBlank(normalizedUserId)) {
            appendQueryParam(builder, hasQuery, "userId", normalizedUserId);
        }
        return builder.toString();
    }

    /**
     * Shorter form with no user id.
     */
    private String buildArtifactInstallUrl(String threadId, String path) {
        return buildArtifactInstallUrl(threadId, path, null);
    }

    /**
     * Builds the install URL and appends userId as the only possible query parameter, so it always
     * starts with '?'.
     */
    private String buildArtifactInstallUrl(String threadId, String path, String userId) {
        StringBuilder builder = new StringBuilder();
        builder.append(getUrl("/agent/threads/" + encodePath(threadId) + "/artifacts" + encodeArtifactPath(path) + "/install"));
        String normalizedUserId = normalizeOptionalBridgeUserId(userId);
        if (StringUtils.isNotBlank(normalizedUserId)) {
            appendQueryParam(builder, false, "userId", normalizedUserId);
        }
        return builder.toString();
    }

    /**
     * URLEncoder produces form encoding, where a space is "+". Replacing "+" with "%20" gives a
     * path-style space, while a literal plus sign was already encoded as "%2B" and is unaffected.
     * If encoding throws, the raw key and value are appended.
     */
    private void appendQueryParam(StringBuilder builder, boolean hasQuery, String key, String value) {
        builder.append(hasQuery ? '&' : '?');
        try {
            builder.append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()).replace("+", "%20"));
            builder.append('=');
            builder.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20"));
        } catch (Exception e) {
            builder.append(key).append('=').append(value);
        }
    }

    /**
     * Same form-to-percent conversion for a single query value; on an encoding exception the value
     * is returned as is.
     */
    private String encodeQuery(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Encodes a whole value as one segment, turning slashes into %2F rather than dropping them as
     * encodePath does. Null gives "".
     */
    private String encodePathSegment(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }

    /**
     * Encodes each slash-separated part of the artifact path on its own, so the slashes stay as
     * separators. The split limit of -1 keeps empty parts. "reports/Q1 sales.pdf" gives
     * "/reports/Q1%20sales.pdf", "/a//b/" gives "//a//b/", and null gives "", so the URL then ends
     * at "/artifacts".
     */
    private String encodeArtifactPath(String value) {
        if (value == null) {
            return "";
        }
        String[] segments = value.split("/", -1);
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            builder.append('/');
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

    /**
     * Prefers a name from the response header. Otherwise it uses the text after the last slash of
     * the request path: "out/report.xlsx" gives "report.xlsx", while "out/" or a path with no
     * slash is returned whole. A blank path gives null.
     */
    private String resolveFileName(String contentDisposition, String path) {
        String fileName = resolveFileNameFromDisposition(contentDisposition);
        if (StringUtils.isNotBlank(fileName)) {
            return fileName;
        }
        if (StringUtils.isBlank(path)) {
            return null;
        }
        int index = path.lastIndexOf('/');
        return index >= 0 && index < path.length() - 1 ? path.substring(index + 1) : path;
    }

    /**
     * Looks first for the extended "filename*=UTF-8''" form and then for a plain "filename=".
     * Either value is cut at the next ';', unquoted and URL-decoded. "attachment;
     * filename*=UTF-8''Q1%20report.pdf" gives "Q1 report.pdf", and a header without either marker
     * gives null.
     */
    private String resolveFileNameFromDisposition(String contentDisposition) {
        if (StringUtils.isBlank(contentDisposition)) {
            return null;
        }
        String marker = "filename*=UTF-8''";
        int utf8Index = contentDisposition.indexOf(marker);
        if (utf8Index >= 0) {
            String encoded = contentDisposition.substring(utf8Index + marker.length()).trim();
            return decodeHeaderValue(stripQuotes(encoded));
        }
        String plainMarker = "filename=";
        int plainIndex = contentDisposition.indexOf(plainMarker);
        if (plainIndex >= 0) {
            String plain = contentDisposition.substring(plainIndex + plainMarker.length()).trim();
            return decodeHeaderValue(stripQuotes(plain));
        }
        return null;
    }

    /**
     * URL-decodes the value; a blank value is returned untouched, and malformed escapes such as
     * "%zz" make the decoder throw, in which case the raw text is kept.
     */
    private String decodeHeaderValue(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Keeps the text before the first ';', trims it and removes one pair of surrounding double
     * quotes. "\"a.pdf\"; size=1" gives a.pdf. A lone quote has length one and is kept as is.
     */
    private String stripQuotes(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value;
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

    /**
     * Joins the configured base URL and the suffix with exactly one added slash, dropping the
     * suffix's leading slash if present, so "/agent/x" and "agent/x" produce the same URL.
     */
    private String getUrl(String suffix) {
        return String.format("%s/%s", fineAIConfig.getLanguageNeutralFineAIUrl(),
                suffix.startsWith("/") ? suffix.substring(1) : suffix);
    }

    /**
     * Posts the caller's request body unchanged. Any failure, whether the request, parsing or an
     * empty reply, returns an empty list after logging, so suggestions never interrupt the caller.
     */
    @Override
    public List<String> getSuggestions(String threadId, String requestBody) {
        String url = getUrl("/api/threads/" + encodePath(threadId) + "/suggestions");
        try {
            String response = HttpRequestUtil.post(url, requestBody);
            AgentCoreBridgeResponse<AgentCoreBridgeSuggestionsResult> wrapper =
                    parseResponse(response, AgentCoreBridgeSuggestionsResult.class);
            if (wrapper == null || wrapper.getData() == null
                    || wrapper.getData().getSuggestions() == null) {
                return Collections.emptyList();
            }
            return wrapper.getData().getSuggestions();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Bridge getSuggestions failed, threadId={}", threadId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Removes slashes and percent-encodes the rest, so the value stays within one path segment; a
     * segment made only of dots has its dots encoded as well. Null gives an empty segment.
     */
    private String encodePath(String value) {
        if (value == null) {
            return "";
        }
        // For example, "team/alpha" becomes "teamalpha" and ".." becomes "%2E%2E", so neither can
        // reach another path on the server.
        String segment = value.replace("/", "");
        try {
            String encoded = URLEncoder.encode(segment, StandardCharsets.UTF_8.name()).replace("+", "%20");
            return encoded.matches("\\.+") ? encoded.replace(".", "%2E") : encoded;
        } catch (Exception e) {
            return segment;
        }
    }
}
