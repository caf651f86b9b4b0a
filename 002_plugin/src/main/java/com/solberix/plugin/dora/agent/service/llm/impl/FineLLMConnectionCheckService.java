/*
 * Runs an LLM connection check by resolving and authorizing the config on the request thread, then
 * relaying the agent-core bridge's check stream to the client as SSE events from a worker thread.
 * streamCheck calls resolveCheckConfig, fills the audit command, and submits proxyCheckStream to
 * the HTTP proxy executor inside auditLogService.recordAttempt, returning the emitter at once.
 * proxyCheckStream reads upstream events, passes each through toSafeCheckEvent, which keeps only
 * known fields, whitelists request preview keys and redacts secrets from the response preview, and
 * forwards the result. Two atomic references shared by the emitter's terminal callback and the
 * worker let either side close the upstream stream or cancel the worker. Whenever upstream ends
 * without a "finished" event and the emitter is still open, a synthetic failing "finished" event
 * is sent.
 */
package com.solberix.plugin.dora.agent.service.llm.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.audit.LLMConfigAuditHelper;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeSseReader;
import com.solberix.plugin.dora.agent.service.bridge.FineAgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckFailureType;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckStage;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseStream;
import com.solberix.plugin.dora.agent.service.dto.LLMConnectionCheckEventDTO;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigSource;
import com.solberix.plugin.dora.agent.service.llm.LLMConnectionCheckService;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@AutoBind
public class FineLLMConnectionCheckService implements LLMConnectionCheckService {
    /**
     * Timeout in milliseconds (200 seconds) given to the Spring SseEmitter constructor.
     */
    private static final long STREAM_TIMEOUT_MS = 200_000L;
    /**
     * Entries are lowercase with underscores and hyphens removed, because
     * sanitizeResponsePreviewMap normalizes each key the same way before the lookup. For example
     * "X-Api-Key" becomes "xapikey" and matches. Matching is on the whole normalized key, not on a
     * substring.
     */
    private static final Set<String> RESPONSE_SECRET_FIELDS = new HashSet<>(Arrays.asList(
            "apikey",
            "authorization",
            "clientsecret",
            "cookie",
            "idtoken",
            "password",
            "passwd",
            "proxyauthorization",
            "refreshtoken",
            "secret",
            "setcookie",
            "token",
            "xapikey",
            "accesstoken"));

    private final LLMConfigService llmConfigService;
    private final AgentCoreBridgeConnector bridgeConnector;
    private final DoraAuditLogService auditLogService;
    /**
     * Runs proxyCheckStream so that streamCheck returns the emitter without waiting on upstream
     * I/O.
     */
    private final ExecutorService httpProxyExecutor;

    /**
     * Pulls dependencies from ConversationContext and the HTTP_PROXY conversation thread pool; the
     * package-private constructor below accepts them directly.
     */
    public FineLLMConnectionCheckService() {
        this(ConversationContext.getBean(LLMConfigService.class),
                ConversationContext.getBean(AgentCoreBridgeConnector.class),
                ConversationContext.getBean(DoraAuditLogService.class),
                ConversationThreadPoolManager.HTTP_PROXY.getConversationTreadPool().getExecutor());
    }

    FineLLMConnectionCheckService(LLMConfigService llmConfigService,
                                  AgentCoreBridgeConnector bridgeConnector,
                                  DoraAuditLogService auditLogService,
                                  ExecutorService httpProxyExecutor) {
        this.llmConfigService = llmConfigService;
        this.bridgeConnector = bridgeConnector;
        this.auditLogService = auditLogService;
        this.httpProxyExecutor = httpProxyExecutor;
    }

    @Override
    public SseEmitter streamCheck(LLMConfigBean requestedConfig,
                                  LLMConfigSource configSource,
                                  AgentCoreBridgeLlmCheckStage stage,
                                  UserAuthority userAuthority,
                                  AuditCommand auditCommand) {
        // Resolution happens before any emitter exists. A null config, missing id, unknown config
        // or failed permission check therefore throws to the caller instead of becoming an SSE
        // event.
        LLMConfigBean llmConfig = resolveCheckConfig(requestedConfig, configSource, userAuthority);
        auditCommand.setObjectId(LLMConfigAuditHelper.resolveCheckObjectId(llmConfig.getId(), llmConfig.getName()));
        auditCommand.setObjectName(llmConfig.getName());
        auditCommand.setModified(true);

        // All sends and completion go through the wrapper, which tracks whether the stream is
        // closed and runs the terminal callback.
        SseEmitter rawEmitter = new SseEmitter(STREAM_TIMEOUT_MS);
        FineAgentCoreBridgeSseEmitter emitter = new FineAgentCoreBridgeSseEmitter(rawEmitter);
        // Both references are written by the worker and drained by the terminal callback. Because
        // getAndSet(null) hands the stored value to only one caller, each ref-held stream is
        // closed and each future is cancelled at most once between them.
        AtomicReference<AgentCoreBridgeSseStream> streamRef = new AtomicReference<>();
        AtomicReference<Future<?>> futureRef = new AtomicReference<>();
        // Once the emitter is terminal, the callback closes the upstream stream and interrupts the
        // worker through cancel(true), so reading stops instead of running on after the client has
        // gone.
        emitter.onTerminal(() -> {
            closeStream(streamRef.getAndSet(null));
            Future<?> future = futureRef.getAndSet(null);
            if (future != null) {
                future.cancel(true);
            }
        });

        try {
            // The worker runs inside recordAttempt with the same auditCommand, whose result
            // proxyCheckStream sets to SUCCESS or FAILURE.
            Future<?> future = httpProxyExecutor.submit(
                    () -> auditLogService.recordAttempt(auditCommand, () -> {
                        proxyCheckStream(llmConfig, stage, auditCommand, emitter, streamRef, futureRef);
                        return null;
                    }));
            // If the emitter closed between submit and this set, the terminal callback found
            // futureRef empty, so the cancel has to happen here instead.
            futureRef.set(future);
            if (emitter.isClosed()) {
                future.cancel(true);
            }
        } catch (RejectedExecutionException e) {
            FineLoggerFactory.getLogger().error("LLM connection-check stream worker rejected, llm={}",
                    llmConfig.getName(), e);
            sendInfrastructureFailure(emitter);
            emitter.complete();
        }
        return rawEmitter;
    }

    /**
     * PERSISTED loads the stored config by id and checks permission on its stored id and scope.
     * Any other source, including null, uses the request bean and may mutate it: a masked key is
     * swapped for the stored one and the scope is normalized. Both paths require
     * MODEL_MANAGE_READ.
     */
    LLMConfigBean resolveCheckConfig(LLMConfigBean requestedConfig,
                                     LLMConfigSource configSource,
                                     UserAuthority userAuthority) {
        if (requestedConfig == null) {
            throw new IllegalArgumentException("LLM config cannot be null");
        }
        if (configSource == LLMConfigSource.PERSISTED) {
            if (StringUtils.isEmpty(requestedConfig.getId())) {
                throw new IllegalArgumentException("LLM config id cannot be empty");
            }
            LLMConfigBean existing = getExistingConfig(requestedConfig.getId());
            checkPermission(existing, userAuthority);
            return existing;
        }
        // Masked placeholder means the stored API key should be reused
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
                .equals(requestedConfig.getApiKey())) {
            restoreMaskedApiKeyForUnchangedTarget(requestedConfig);
        }
        // A new draft (no id) must carry a scope. A draft with an id may omit it.
        if (StringUtils.isEmpty(requestedConfig.getId()) && StringUtils.isEmpty(requestedConfig.getScope())) {
            throw new IllegalArgumentException("LLM config scope cannot be empty");
        }
        if (StringUtils.isEmpty(requestedConfig.getId())) {
            // Rewrites the scope as the enum constant name returned by DoraResourceScope.parser,
            // so the permission check below receives the canonical name.
            requestedConfig.setScope(DoraResourceScope.parser(requestedConfig.getScope()).name());
        }
        // For drafts, the id and scope checked are the ones from the request bean.
        llmConfigService.checkManagedLLMConfigPermission(
                requestedConfig.getId(),
                requestedConfig.getScope(),
                DoraPermissionCode.MODEL_MANAGE_READ,
                userAuthority
        );
        return requestedConfig;
    }

    private void proxyCheckStream(LLMConfigBean llmConfig,
                                  AgentCoreBridgeLlmCheckStage stage,
                                  AuditCommand auditCommand,
                                  FineAgentCoreBridgeSseEmitter emitter,
                                  AtomicReference<AgentCoreBridgeSseStream> streamRef,
                                  AtomicReference<Future<?>> futureRef) {
        // Records whether a real "finished" event was forwarded. After reading ends, this decides
        // whether a synthetic failure must be sent.
        AtomicBoolean finishedSeen = new AtomicBoolean(false);
        // The open callback publishes the stream as soon as it exists, so a terminal callback can
        // close it in the middle of a read. If the emitter is already closed at that moment, the
        // stream is closed right away.
        try (AgentCoreBridgeSseStream stream = bridgeConnector.openLLMCheckStream(llmConfig, stage, opened -> {
            streamRef.set(opened);
            if (emitter.isClosed()) {
                closeStream(streamRef.getAndSet(null));
            }
        })) {
            // Events that toSafeCheckEvent rejects, or that arrive after the emitter closed, are
            // dropped silently.
            AgentCoreBridgeSseReader.read(stream.getInputStream(), event -> {
                LLMConnectionCheckEventDTO safeEvent = toSafeCheckEvent(event, llmConfig);
                if (safeEvent == null || emitter.isClosed()) {
                    return;
                }
                if ("finished".equals(event.getEvent())) {
                    finishedSeen.set(true);
                    // A missing or non-boolean success counts as FAILURE. For example, the string
                    // "true" makes readBoolean return null, so the result is FAILURE.
                    auditCommand.setResult(Boolean.TRUE.equals(safeEvent.getSuccess()) ? "SUCCESS" : "FAILURE");
                }
                // Keeps the upstream event name and id but sends only the sanitized DTO as data.
                emitter.send(new AgentCoreBridgeSseEvent(event.getEvent(), safeEvent, event.getId()));
            });
            // Upstream ended normally without "finished", so the client gets a synthetic failure
            // and the audit is marked FAILURE.
            if (!finishedSeen.get()) {
                sendInfrastructureFailure(emitter);
                auditCommand.setResult("FAILURE");
            }
        } catch (Exception e) {
            // No synthetic event if a real "finished" was already sent or the emitter is closed.
            // The audit is still set to FAILURE and overrides any SUCCESS recorded earlier.
            if (!finishedSeen.get() && !emitter.isClosed()) {
                sendInfrastructureFailure(emitter);
            }
            auditCommand.setResult("FAILURE");
            FineLoggerFactory.getLogger().error("LLM connection-check stream proxy failed, llm={}", llmConfig.getName(), e);
        } finally {
            closeStream(streamRef.getAndSet(null));
            // futureRef is cleared before complete, so if completing fires the terminal callback,
            // there is no future left for it to cancel.
            futureRef.set(null);
            emitter.complete();
        }
    }

    /**
     * Accepts only "stage" and "finished" events with map data, and copies known keys with type
     * checks, so a wrong type yields a null field instead of an exception. For example, latency_ms
     * 12.7 becomes 12, and latency_ms "12" becomes null.
     */
    LLMConnectionCheckEventDTO toSafeCheckEvent(AgentCoreBridgeSseEvent event, LLMConfigBean llmConfig) {
        if (event == null || (!"stage".equals(event.getEvent()) && !"finished".equals(event.getEvent()))
                || !(event.getData() instanceof Map<?, ?>)) {
            return null;
        }
        Map<?, ?> data = (Map<?, ?>) event.getData();
        return LLMConnectionCheckEventDTO.builder()
                .success(readBoolean(data, "success"))
                .stage(readString(data, "stage"))
                .status(readString(data, "status"))
                .requestPreview(copySafeRequestPreview(data.get("request_preview")))
                .responsePreview(copyResponsePreview(data.get("response_preview"), llmConfig))
                .latencyMs(readInteger(data, "latency_ms"))
                .failureType(readFailureType(data, "failure_type"))
                .failureStage(readString(data, "failure_stage"))
                .build();
    }

    /**
     * Copies only the four listed keys, with their values unchanged. Any other key in the upstream
     * request preview is left out.
     */
    private Map<String, Object> copySafeRequestPreview(Object value) {
        if (!(value instanceof Map<?, ?>)) {
            return null;
        }
        Map<?, ?> source = (Map<?, ?>) value;
        Map<String, Object> result = new LinkedHashMap<>();
        copyPreviewField(source, result, "messages");
        copyPreviewField(source, result, "tools");
        copyPreviewField(source, result, "stream");
        copyPreviewField(source, result, "stream_options");
        return result;
    }

    private Map<String, Object> copyResponsePreview(Object value, LLMConfigBean llmConfig) {
        if (!(value instanceof Map<?, ?>)) {
            return null;
        }
        return sanitizeResponsePreviewMap((Map<?, ?>) value, llmConfig);
    }

    /**
     * Keys that are not strings are dropped. Secret keys lose their whole value, even when it is a
     * nested map. For example, "Set-Cookie" normalizes to "setcookie" and is stored under
     * "Set-Cookie" as "[REDACTED]".
     */
    private Map<String, Object> sanitizeResponsePreviewMap(Map<?, ?> source, LLMConfigBean llmConfig) {
        Map<String, Object> result = new LinkedHashMap<>();
        source.forEach((key, item) -> {
            if (!(key instanceof String)) {
                return;
            }
            String stringKey = (String) key;
            String normalizedKey = stringKey.toLowerCase(Locale.ROOT)
                    .replace("_", "")
                    .replace("-", "");
            result.put(stringKey, RESPONSE_SECRET_FIELDS.contains(normalizedKey)
                    ? "[REDACTED]"
                    : sanitizeResponsePreviewValue(item, llmConfig));
        });
        return result;
    }

    /**
     * Walks nested maps and lists. In strings, the config's API key is replaced first and then its
     * endpoint. Numbers, booleans and null pass through unchanged. For example, if the endpoint is
     * E, "call to E/v1 failed" becomes "call to [REDACTED]/v1 failed".
     */
    private Object sanitizeResponsePreviewValue(Object value, LLMConfigBean llmConfig) {
        if (value instanceof Map<?, ?>) {
            return sanitizeResponsePreviewMap((Map<?, ?>) value, llmConfig);
        }
        if (value instanceof List<?>) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(sanitizeResponsePreviewValue(item, llmConfig));
            }
            return result;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String result = (String) value;
        result = redactResponsePreviewValue(result, llmConfig.getApiKey());
        result = redactResponsePreviewValue(result, llmConfig.getEndPoint());
        return result;
    }

    private String redactResponsePreviewValue(String value, String sensitiveValue) {
        // With no key or endpoint configured, there is nothing to redact and the text is returned
        // as is.
        if (StringUtils.isEmpty(sensitiveValue)) {
            return value;
        }
        return value.replace(sensitiveValue, "[REDACTED]");
    }

    private void copyPreviewField(Map<?, ?> source, Map<String, Object> target, String key) {
        // containsKey keeps an explicit null in the target while leaving absent keys absent.
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    private Boolean readBoolean(Map<?, ?> data, String key) {
        Object value = data.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    private Integer readInteger(Map<?, ?> data, String key) {
        Object value = data.get(key);
        // intValue truncates fractions, and a long outside the int range wraps around.
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    private String readString(Map<?, ?> data, String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    private AgentCoreBridgeLlmCheckFailureType readFailureType(Map<?, ?> data, String key) {
        String value = readString(data, key);
        if (value == null) {
            return null;
        }
        try {
            // valueOf needs the exact constant name. Unknown or differently cased names become
            // null instead of failing the event.
            return AgentCoreBridgeLlmCheckFailureType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The stored key is reused only when endpoint, protocol and API version match the stored
     * config, so a changed target requires a newly entered key. Endpoint and version are compared
     * after normalizeText, so null equals an empty value and " v1 " equals "v1". Protocol is
     * compared as it is.
     */
    private void restoreMaskedApiKeyForUnchangedTarget(LLMConfigBean requestedConfig) {
        if (StringUtils.isEmpty(requestedConfig.getId())) {
            throw new IllegalArgumentException("id is required when apiKey is masked");
        }
        LLMConfigBean existing = getExistingConfig(requestedConfig.getId());
        if (Objects.equals(normalizeText(requestedConfig.getEndPoint()), normalizeText(existing.getEndPoint()))
                && Objects.equals(requestedConfig.getProtocol(), existing.getProtocol())
                && Objects.equals(normalizeText(requestedConfig.getApiVersion()), normalizeText(existing.getApiVersion()))) {
            requestedConfig.setApiKey(existing.getApiKey());
            return;
        }
        throw new IllegalArgumentException("API Key must be re-entered when endpoint, protocol, or API version changes");
    }

    /**
     * A null result from the service becomes an IllegalArgumentException that names the id.
     */
    private LLMConfigBean getExistingConfig(String id) {
        LLMConfigBean existing = llmConfigService.getLLMConfigById(id);
        if (existing == null) {
            throw new IllegalArgumentException("LLM config not found: " + id);
        }
        return existing;
    }

    private void checkPermission(LLMConfigBean llmConfig, UserAuthority userAuthority) {
        llmConfigService.checkManagedLLMConfigPermission(
                llmConfig.getId(),
                llmConfig.getScope(),
                DoraPermissionCode.MODEL_MANAGE_READ,
                userAuthority
        );
    }

    /**
     * Maps null and empty to null and trims everything else, so that an unset field and an empty
     * field compare as equal.
     */
    private String normalizeText(String value) {
        return StringUtils.isEmpty(value) ? null : value.trim();
    }

    /**
     * Does nothing once the emitter is closed. Otherwise it sends a "finished" event with success
     * false, FINEAI_CONNECTION_FAILED and no id, so the client always sees the same closing shape.
     */
    private void sendInfrastructureFailure(FineAgentCoreBridgeSseEmitter emitter) {
        if (emitter.isClosed()) {
            return;
        }
        LLMConnectionCheckEventDTO event = LLMConnectionCheckEventDTO.builder()
                .success(Boolean.FALSE)
                .failureType(AgentCoreBridgeLlmCheckFailureType.FINEAI_CONNECTION_FAILED)
                .build();
        emitter.send(new AgentCoreBridgeSseEvent("finished", event, null));
    }

    /**
     * Accepts null, so callers can pass getAndSet(null) directly. An IOException on close is only
     * logged, so the cleanup in the terminal callback and in finally carries on.
     */
    private void closeStream(AgentCoreBridgeSseStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("LLM connection-check upstream stream close failed", e);
        }
    }
}
