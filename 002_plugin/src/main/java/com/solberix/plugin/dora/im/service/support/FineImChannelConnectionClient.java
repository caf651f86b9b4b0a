/*
 * Manages IM channel connections and per-channel settings on a remote IM service over HTTP,
 * turning its JSON replies into DTOs. Every public operation takes the same path: check and trim
 * inputs, build a URL under a base derived from the configured AI URL, build a JSON body, call the
 * HTTP executor, then parse the reply. Parsing unwraps an optional "data" object and raises a
 * business exception when the reply's status fields mark an error. Transport failures are mapped
 * in the same way by most operations: 400 and 404 become caller-input exceptions, other statuses
 * and timeouts become IllegalStateException, and exceptions that are already typed pass through
 * unchanged. Connect also serializes credentials through a codec and adds per-channel platform
 * base URLs before sending.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.dto.im.ImPlatformBaseUrlsDTO;
import com.solberix.plugin.ai.base.im.provider.FineImPlatformBaseUrlResolver;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImCredentialInvalidException;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionHealthDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelHealthCheckDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelHealthProbeDTO;
import com.solberix.plugin.dora.im.service.dto.ImJavaGatewayConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImTelegramWebhookDTO;
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.web.client.HttpStatusCodeException;
import com.fr.third.springframework.web.client.ResourceAccessException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no request state of its own; the AI URL is read from the config on each request rather
 * than cached here, and the platform base URLs are resolved again on each body that needs them.
 */
@AutoBind
public class FineImChannelConnectionClient implements ImChannelConnectionClient {
    /**
     * Source of the service root; read through buildFineImBaseUrl for every request.
     */
    private final FineAIConfig fineAIConfig;
    /**
     * Turns a credential DTO into JSON object text for a given channel type; used only while
     * building the connect body.
     */
    private final ImChannelCredentialCodec credentialCodec;
    /**
     * All network traffic goes through this executor, which is why it can be swapped in the
     * package-private constructors.
     */
    private final ImChannelHttpExecutor httpExecutor;
    /**
     * Supplies platform base URLs that go into connect credentials for three channel types and
     * into the WeCom resolver request bodies.
     */
    private final FineImPlatformBaseUrlResolver baseUrlResolver;

    /**
     * Wires the default collaborators: the config singleton, a new codec, the
     * HttpRequestUtil-backed executor and a new resolver.
     */
    public FineImChannelConnectionClient() {
        this(FineAIConfigImpl.getInstance(), new ImChannelCredentialCodec(), new FineImChannelHttpExecutor(),
                new FineImPlatformBaseUrlResolver());
    }

    /**
     * Lets the codec and executor be substituted while keeping the default base-URL resolver.
     */
    FineImChannelConnectionClient(FineAIConfig fineAIConfig,
                                  ImChannelCredentialCodec credentialCodec,
                                  ImChannelHttpExecutor httpExecutor) {
        this(fineAIConfig, credentialCodec, httpExecutor, new FineImPlatformBaseUrlResolver());
    }

    /**
     * Stores the collaborators without null checks, so a null one only fails when an operation
     * first uses it.
     */
    FineImChannelConnectionClient(FineAIConfig fineAIConfig,
                                  ImChannelCredentialCodec credentialCodec,
                                  ImChannelHttpExecutor httpExecutor,
                                  FineImPlatformBaseUrlResolver baseUrlResolver) {
        this.fineAIConfig = fineAIConfig;
        this.credentialCodec = credentialCodec;
        this.httpExecutor = httpExecutor;
        this.baseUrlResolver = baseUrlResolver;
    }

    @Override
    public ImChannelConnectionDTO connect(String channelType, ImChannelCredentialDTO credentials) {
        String normalizedChannelType = requireText(channelType, "channelType can not be blank");
        if (credentials == null) {
            throw new IllegalArgumentException("渠道凭证不能为空");
        }
        String url = buildConnectionUrl();
        String requestBody = buildRequestBody(normalizedChannelType, credentials);
        try {
            // The POST reply is parsed first; a reply flagged as an error becomes an
            // ImBusinessException from mapBusinessError and is rethrown unchanged by the catch
            // below.
            String responseBody = httpExecutor.post(url, requestBody);
            ConnectResponse response = parseConnectResponse(responseBody);
            // A successful reply must still carry a non-blank connectionId. For example
            // {"statusCode":"0000","data":{"status":"ok"}} passes the error check but ends here
            // with IllegalStateException, which the later catch rethrows as is.
            String connectionId = response == null ? null : normalizeText(response.getConnectionId());
            if (isBlank(connectionId)) {
                throw new IllegalStateException("connectionId missing in connect response");
            }
            FineLoggerFactory.getLogger().info("IM channel connected, channelType={}, connectionId={}", normalizedChannelType, connectionId);
            // The other fields are trimmed but may be null when the service omits them.
            return ImChannelConnectionDTO.builder()
                    .connectionId(connectionId)
                    .channelType(normalizeText(response.getChannelType()))
                    .botKey(normalizeText(response.getBotKey()))
                    .status(normalizeText(response.getStatus()))
                    .build();
        } catch (HttpStatusCodeException e) {
            // The message comes from the error body (errorMsg, errorMessage, message, then the
            // same inside "data") or a default; the body is read before the status is inspected.
            String message = resolveErrorMessage(e.getResponseBodyAsString());
            // For connect only, 400 and 404 mean the credentials were refused, so they become
            // ImCredentialInvalidException rather than IllegalArgumentException.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("IM channel connect rejected, channelType={}, status={}", normalizedChannelType, e.getStatusCode().value(), e);
                throw new ImCredentialInvalidException(message);
            }
            FineLoggerFactory.getLogger().error("IM channel connect failed, channelType={}, status={}", normalizedChannelType, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("IM channel connect timeout, channelType={}", normalizedChannelType, e);
            throw new IllegalStateException("IM channel connect timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("IM channel connect failed, channelType={}", normalizedChannelType, e);
            throw new IllegalStateException("IM channel connect failed", e);
        }
    }

    @Override
    public void disconnect(String connectionId) {
        String normalizedConnectionId = requireText(connectionId, "connectionId can not be blank");
        // The trimmed id is concatenated into the path as it stands, with no URL encoding.
        String url = buildDisconnectUrl(normalizedConnectionId);
        try {
            String responseBody = httpExecutor.delete(url);
            // Throws only for error replies that are not IM003; see validateDisconnectResponse.
            validateDisconnectResponse(responseBody);
            FineLoggerFactory.getLogger().info("IM channel disconnected, connectionId={}", normalizedConnectionId);
        } catch (HttpStatusCodeException e) {
            String message = resolveDisconnectErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("IM channel disconnect rejected, connectionId={}, status={}", normalizedConnectionId, e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("IM channel disconnect failed, connectionId={}, status={}", normalizedConnectionId, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("IM channel disconnect timeout, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel disconnect timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("IM channel disconnect failed, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel disconnect failed", e);
        }
    }

    @Override
    public ImChannelConnectionHealthDTO health(String connectionId) {
        String normalizedConnectionId = requireText(connectionId, "connectionId can not be blank");
        String url = buildHealthUrl(normalizedConnectionId);
        try {
            String responseBody = httpExecutor.get(url);
            HealthResponse response = parseHealthResponse(responseBody);
            // The null guards cover a parse result of null; toChecks applies the same guard.
            return ImChannelConnectionHealthDTO.builder()
                    .connectionId(normalizeText(response == null ? null : response.getConnectionId()))
                    .status(normalizeText(response == null ? null : response.getStatus()))
                    .checks(toChecks(response))
                    .build();
        } catch (HttpStatusCodeException e) {
            String message = resolveHealthErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("IM channel health rejected, connectionId={}, status={}", normalizedConnectionId, e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("IM channel health failed, connectionId={}, status={}", normalizedConnectionId, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("IM channel health timeout, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel health timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("IM channel health failed, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel health failed", e);
        }
    }

    @Override
    public ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint) {
        String normalizedJavaImEndpoint = requireText(javaImEndpoint, "javaImEndpoint can not be blank");
        String url = buildJavaGatewayConfigUrl();
        String requestBody = buildJavaGatewayConfigRequestBody(normalizedJavaImEndpoint);
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // The returned DTO reflects what the service reports back (javaImEndpoint and source),
            // not the argument that was sent.
            ImJavaGatewayConfigDTO response = parseJavaGatewayConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info("Java gateway configured, javaImEndpoint={}", normalizedJavaImEndpoint);
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveJavaGatewayConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("Java gateway config rejected, status={}", e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("Java gateway config failed, status={}", e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Java gateway config timeout", e);
            throw new IllegalStateException("Java gateway config timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Java gateway config failed", e);
            throw new IllegalStateException("Java gateway config failed", e);
        }
    }

    @Override
    public ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret) {
        String normalizedBotKey = requireText(botKey, "botKey can not be blank");
        String normalizedWebhookUrl = requireText(webhookUrl, "webhookUrl can not be blank");
        // Only trimmed, not required: a null secret stays null and whitespace becomes an empty
        // string.
        String normalizedWebhookSecret = normalizeText(webhookSecret);
        String url = buildTelegramWebhookConfigUrl();
        String requestBody = buildTelegramWebhookConfigRequestBody(normalizedBotKey, normalizedWebhookUrl, normalizedWebhookSecret);
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // Logged right after the POST returns, so the success line appears even when parsing
            // then raises a business error.
            FineLoggerFactory.getLogger().info("Telegram webhook configured, botKey={}", normalizedBotKey);
            return parseTelegramWebhookResponse(responseBody);
        } catch (HttpStatusCodeException e) {
            String message = resolveTelegramWebhookErrorMessage(e.getResponseBodyAsString());
            FineLoggerFactory.getLogger().error("Telegram webhook config failed, botKey={}, status={}", normalizedBotKey, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Telegram webhook config timeout, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook config timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Telegram webhook config failed, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook config failed", e);
        }
    }

    @Override
    public ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey) {
        String normalizedBotKey = requireText(botKey, "botKey can not be blank");
        String url = buildTelegramWebhookInfoUrl();
        String requestBody = buildTelegramWebhookInfoRequestBody(normalizedBotKey);
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            return parseTelegramWebhookResponse(responseBody);
        } catch (HttpStatusCodeException e) {
            String message = resolveTelegramWebhookErrorMessage(e.getResponseBodyAsString());
            FineLoggerFactory.getLogger().error("Telegram webhook info failed, botKey={}, status={}", normalizedBotKey, e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("Telegram webhook info timeout, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook info timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Telegram webhook info failed, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook info failed", e);
        }
    }

    @Override
    public ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId, String corpSecret, String token, String encodingAesKey) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");
        String url = buildWecomUseridResolverConfigUrl();
        String requestBody = buildWecomUseridResolverConfigRequestBody(normalizedCorpId, normalizedCorpSecret, normalizedToken, normalizedEncodingAesKey);
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // The reply echoes the stored settings, including corpSecret, plus a configured flag.
            ImWecomUseridResolverConfigDTO response = parseWecomUseridResolverConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info("WeCom userid resolver configured, corpId={}", normalizedCorpId);
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("WeCom userid resolver config rejected, status={}", e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("WeCom userid resolver config failed, status={}", e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config timeout", e);
            throw new IllegalStateException("WeCom userid resolver config timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config failed", e);
            throw new IllegalStateException("WeCom userid resolver config failed", e);
        }
    }

    @Override
    public ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token, String encodingAesKey) {
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");
        String url = buildWecomUseridResolverServerConfigUrl();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("token", normalizedToken);
        payload.put("encodingAesKey", normalizedEncodingAesKey);
        try {
            // Shares the config reply parser and error message fallback with
            // configWecomUseridResolver.
            String responseBody = httpExecutor.post(url, JSON.toJSONString(payload));
            ImWecomUseridResolverConfigDTO response = parseWecomUseridResolverConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info("WeCom userid resolver server configured");
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("WeCom userid resolver server config rejected, status={}", e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config failed, status={}", e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config timeout", e);
            throw new IllegalStateException("WeCom userid resolver server config timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config failed", e);
            throw new IllegalStateException("WeCom userid resolver server config failed", e);
        }
    }

    @Override
    public void testWecomUseridResolverConfig(String corpId, String corpSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        String url = buildWecomUseridResolverConfigTestUrl();
        // Empty strings rather than null are passed for token and encodingAesKey, so the body has
        // the same keys as a full config request.
        String requestBody = buildWecomUseridResolverConfigRequestBody(normalizedCorpId, normalizedCorpSecret, "", "");
        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // An empty reply is treated as a failure here, unlike disconnect, where it counts as
            // success.
            validateWecomUseridResolverConfigTestResponse(responseBody);
            FineLoggerFactory.getLogger().info("WeCom userid resolver config tested, corpId={}", normalizedCorpId);
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error("WeCom userid resolver config test rejected, status={}", e.getStatusCode().value(), e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error("WeCom userid resolver config test failed, status={}", e.getStatusCode().value(), e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config test timeout", e);
            throw new IllegalStateException("WeCom userid resolver config test timeout", e);
        } catch (ImBusinessException e) {
            throw e;
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config test failed", e);
            throw new IllegalStateException("WeCom userid resolver config test failed", e);
        }
    }

    /**
     * Rejects an empty body, runs the error check on the outer object, then binds fields from
     * "data" when that key holds an object, else from the top level. For example
     * {"statusCode":"0000","data":{"connectionId":"c1"}} and {"connectionId":"c1"} both yield
     * connectionId c1.
     */
    private ConnectResponse parseConnectResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("IM channel connect response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        // The error check looks only at the outer envelope, so status fields nested inside "data"
        // do not mark an error.
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "IM channel connect failed");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            return data.toJavaObject(ConnectResponse.class);
        }
        return jsonObject.toJavaObject(ConnectResponse.class);
    }

    /**
     * Same envelope handling as parseConnectResponse, binding into the nested HealthResponse tree
     * of checks, channel and probe.
     */
    private HealthResponse parseHealthResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("IM channel health response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "IM channel health failed");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            return data.toJavaObject(HealthResponse.class);
        }
        return jsonObject.toJavaObject(HealthResponse.class);
    }

    /**
     * Reads javaImEndpoint and source from "data" when present, else from the top level; missing
     * keys give null fields.
     */
    private ImJavaGatewayConfigDTO parseJavaGatewayConfigResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("Java gateway config response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "Java gateway config failed");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject config = data == null ? jsonObject : data;
        return ImJavaGatewayConfigDTO.builder()
                .javaImEndpoint(normalizeText(config.getString("javaImEndpoint")))
                .source(normalizeText(config.getString("source")))
                .build();
    }

    /**
     * Unwraps the envelope like the other parsers, then reads the fields that describe the
     * webhook.
     */
    private ImTelegramWebhookDTO parseTelegramWebhookResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("Telegram webhook response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "Telegram webhook request failed");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject config = data == null ? jsonObject : data;
        // "result" is either a boolean flag or an object with the webhook details
        Object result = config.get("result");
        // When "result" is an object, the webhook fields come from it. For example
        // {"ok":true,"result":{"url":"u","pending_update_count":2}} yields ok true, result true,
        // webhookUrl u and pendingUpdateCount 2. Without a result object those three fields are
        // null.
        JSONObject resultObject = config.getJSONObject("result");
        // getBooleanValue gives false when "ok" is absent.
        return ImTelegramWebhookDTO.builder()
                .ok(config.getBooleanValue("ok"))
                .result(result instanceof Boolean ? (Boolean) result : resultObject != null)
                .webhookUrl(normalizeText(resultObject == null ? null : resultObject.getString("url")))
                .pendingUpdateCount(resultObject == null ? null : resultObject.getInteger("pending_update_count"))
                .lastErrorMessage(normalizeText(resultObject == null ? null : resultObject.getString("last_error_message")))
                .build();
    }

    /**
     * Maps the resolver settings from "data" or the top level; configured reads as false when the
     * key is absent.
     */
    private ImWecomUseridResolverConfigDTO parseWecomUseridResolverConfigResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("WeCom userid resolver config response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "WeCom userid resolver config failed");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject config = data == null ? jsonObject : data;
        return ImWecomUseridResolverConfigDTO.builder()
                .corpId(normalizeText(config.getString("corpId")))
                .corpSecret(normalizeText(config.getString("corpSecret")))
                .token(normalizeText(config.getString("token")))
                .encodingAesKey(normalizeText(config.getString("encodingAesKey")))
                .configured(config.getBooleanValue("configured"))
                .build();
    }

    /**
     * Succeeds when the reply is non-blank and not flagged; a reply with no status fields at all
     * passes.
     */
    private void validateWecomUseridResolverConfigTestResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("WeCom userid resolver config test response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "WeCom userid resolver config failed");
        }
    }

    // An error is signalled by status "error" or by any statusCode other than "0000"
    private boolean isErrorResponse(JSONObject jsonObject) {
        // A null object counts as success here; callers that need data fail later on their own
        // checks.
        if (jsonObject == null) {
            return false;
        }
        String status = normalizeText(jsonObject.getString("status"));
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        // A status of "error" in any letter case wins regardless of statusCode. Otherwise only a
        // non-blank code other than "0000" is an error: {"statusCode":"0000"} and {} pass,
        // {"statusCode":"IM003"} fails.
        if ("error".equalsIgnoreCase(status)) {
            return true;
        }
        return !isBlank(statusCode) && !"0000".equals(statusCode);
    }

    /**
     * Each URL builder appends a fixed path to the base from buildFineImBaseUrl, so all endpoints
     * share one root.
     */
    private String buildConnectionUrl() {
        return buildFineImBaseUrl() + "/im/channels/connections";
    }

    /**
     * Health and disconnect put the connection id in the path; callers trim it and check it is not
     * blank first.
     */
    private String buildHealthUrl(String connectionId) {
        return buildFineImBaseUrl() + "/im/channels/connections/" + connectionId + "/health";
    }

    private String buildDisconnectUrl(String connectionId) {
        return buildFineImBaseUrl() + "/im/channels/connections/" + connectionId;
    }

    private String buildJavaGatewayConfigUrl() {
        return buildFineImBaseUrl() + "/im/channels/config/java-gateway";
    }

    private String buildTelegramWebhookConfigUrl() {
        return buildFineImBaseUrl() + "/im/telegram/webhook/config";
    }

    private String buildTelegramWebhookInfoUrl() {
        return buildFineImBaseUrl() + "/im/telegram/webhook/info";
    }

    private String buildWecomUseridResolverConfigUrl() {
        return buildFineImBaseUrl() + "/im/wecom/userid-resolver/config";
    }

    private String buildWecomUseridResolverServerConfigUrl() {
        return buildFineImBaseUrl() + "/im/wecom/userid-resolver/config/server";
    }

    private String buildWecomUseridResolverConfigTestUrl() {
        return buildFineImBaseUrl() + "/im/wecom/userid-resolver/config/test";
    }

    /**
     * For example a config URL ending in ".../ai/v1" gives the root ".../ai", and connect then
     * posts to ".../ai/im/channels/connections".
     */
    private String buildFineImBaseUrl() {
        return stripV1Suffix(fineAIConfig.getLanguageNeutralFineAIUrl());
    }

    /**
     * Produces {"channelType":...,"credentials":{...}}; LinkedHashMap keeps that key order in the
     * JSON text.
     */
    private String buildRequestBody(String channelType, ImChannelCredentialDTO credentials) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("channelType", channelType);
        payload.put("credentials", buildCredentialsMap(channelType, credentials));
        return JSON.toJSONString(payload);
    }

    /**
     * The codec output must be JSON object text; blank output is rejected as missing credentials.
     */
    private Map<String, Object> buildCredentialsMap(String channelType, ImChannelCredentialDTO credentials) {
        String credentialsJson = credentialCodec.serialize(channelType, credentials);
        if (isBlank(credentialsJson)) {
            throw new IllegalArgumentException("渠道凭证不能为空");
        }
        JSONObject jsonObject = JSON.parseObject(credentialsJson);
        // Copied into a fresh map so base_urls can be added alongside the serialized credential
        // keys.
        Map<String, Object> credentialsMap = new LinkedHashMap<>(jsonObject);
        addBaseUrls(channelType, credentialsMap);
        return credentialsMap;
    }

    /**
     * Adds a "base_urls" object only for Feishu, DingTalk and WeCom; any other channel type
     * returns early and the credentials go out without that key.
     */
    private void addBaseUrls(String channelType, Map<String, Object> credentialsMap) {
        // Resolved on each connect, so the current platform URLs are used each time.
        ImPlatformBaseUrlsDTO baseUrls = baseUrlResolver.resolve();
        Map<String, String> channelBaseUrls = new LinkedHashMap<>();
        switch (ImChannelType.fromValue(channelType)) {
            // DingTalk and WeCom each need two base URLs, Feishu one; the map keys are the names
            // the service reads.
            case FEISHU:
                channelBaseUrls.put("feishu", baseUrls.getFeishuBaseUrl());
                break;
            case DINGTALK:
                channelBaseUrls.put("dingtalk_open_api", baseUrls.getDingtalkOpenApiBaseUrl());
                channelBaseUrls.put("dingtalk_oapi", baseUrls.getDingtalkOapiBaseUrl());
                break;
            case WECOM:
                channelBaseUrls.put("wecom_websocket", baseUrls.getWecomWebSocketBaseUrl());
                channelBaseUrls.put("wecom_open_api", baseUrls.getWecomOpenApiBaseUrl());
                break;
            default:
                return;
        }
        credentialsMap.put("base_urls", channelBaseUrls);
    }

    private String buildJavaGatewayConfigRequestBody(String javaImEndpoint) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("javaImEndpoint", javaImEndpoint);
        return JSON.toJSONString(payload);
    }

    /**
     * webhook_secret is put even when null; the keys are snake_case here, unlike the camelCase
     * Java gateway and WeCom bodies.
     */
    private String buildTelegramWebhookConfigRequestBody(String botKey, String webhookUrl, String webhookSecret) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("bot_key", botKey);
        payload.put("webhook_url", webhookUrl);
        payload.put("webhook_secret", webhookSecret);
        return JSON.toJSONString(payload);
    }

    private String buildTelegramWebhookInfoRequestBody(String botKey) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("bot_key", botKey);
        return JSON.toJSONString(payload);
    }

    /**
     * Shared by the full config and the test request; wecomApiBaseUrl comes from a fresh resolver
     * call each time.
     */
    private String buildWecomUseridResolverConfigRequestBody(String corpId, String corpSecret, String token, String encodingAesKey) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("corpId", corpId);
        payload.put("corpSecret", corpSecret);
        payload.put("token", token);
        payload.put("encodingAesKey", encodingAesKey);
        payload.put("wecomApiBaseUrl", baseUrlResolver.resolve().getWecomOpenApiBaseUrl());
        return JSON.toJSONString(payload);
    }

    /**
     * Each String overload parses the error body and delegates to its JSONObject twin; a parse
     * failure is logged and the operation's default message is returned, so building an error
     * message never throws.
     */
    private String resolveErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse IM connect error response failed", e);
            }
        }
        return "IM channel connect failed";
    }

    private String resolveHealthErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveHealthErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse IM health error response failed", e);
            }
        }
        return "IM channel health failed";
    }

    private String resolveDisconnectErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveDisconnectErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse IM disconnect error response failed", e);
            }
        }
        return "IM channel disconnect failed";
    }

    private String resolveWecomUseridResolverConfigErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveWecomUseridResolverConfigErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse WeCom userid resolver config error response failed", e);
            }
        }
        return "WeCom userid resolver config failed";
    }

    private String resolveJavaGatewayConfigErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveJavaGatewayConfigErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse Java gateway config error response failed", e);
            }
        }
        return "Java gateway config failed";
    }

    private String resolveTelegramWebhookErrorMessage(String responseBody) {
        if (!isBlank(responseBody)) {
            try {
                return resolveTelegramWebhookErrorMessage(JSON.parseObject(responseBody));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Parse Telegram webhook error response failed", e);
            }
        }
        return "Telegram webhook request failed";
    }

    /**
     * The JSONObject overloads differ only in the default message handed to resolveMessage.
     */
    private String resolveHealthErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "IM channel health failed");
    }

    private String resolveDisconnectErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "IM channel disconnect failed");
    }

    private String resolveErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "IM channel connect failed");
    }

    private String resolveJavaGatewayConfigErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "Java gateway config failed");
    }

    private String resolveWecomUseridResolverConfigErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "WeCom userid resolver config failed");
    }

    private String resolveTelegramWebhookErrorMessage(JSONObject jsonObject) {
        return resolveMessage(jsonObject, "Telegram webhook request failed");
    }

    /**
     * Returns rather than throws, so callers write "throw mapBusinessError(...)"; the mapper gets
     * the trimmed statusCode and the resolved message.
     */
    private ImBusinessException mapBusinessError(JSONObject jsonObject, String defaultMessage) {
        return FineImBusinessErrorMapper.map(
                normalizeText(jsonObject == null ? null : jsonObject.getString("statusCode")),
                resolveMessage(jsonObject, defaultMessage));
    }

    // Looks for a message at top level, then inside "data", else falls back to the default
    private String resolveMessage(JSONObject jsonObject, String defaultMessage) {
        // Top-level keys take precedence over "data", and errorMsg over errorMessage over message.
        // When no message is found but a code is, the code is appended: {"statusCode":"E42"} with
        // default "IM channel connect failed" gives "IM channel connect failed, statusCode=E42".
        if (jsonObject == null) {
            return defaultMessage;
        }
        String errorMsg = normalizeText(jsonObject.getString("errorMsg"));
        if (!isBlank(errorMsg)) {
            return errorMsg;
        }
        String errorMessage = normalizeText(jsonObject.getString("errorMessage"));
        if (!isBlank(errorMessage)) {
            return errorMessage;
        }
        String message = normalizeText(jsonObject.getString("message"));
        if (!isBlank(message)) {
            return message;
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            String dataErrorMsg = normalizeText(data.getString("errorMsg"));
            if (!isBlank(dataErrorMsg)) {
                return dataErrorMsg;
            }
            String dataErrorMessage = normalizeText(data.getString("errorMessage"));
            if (!isBlank(dataErrorMessage)) {
                return dataErrorMessage;
            }
            String dataMessage = normalizeText(data.getString("message"));
            if (!isBlank(dataMessage)) {
                return dataMessage;
            }
        }
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        if (!isBlank(statusCode)) {
            return defaultMessage + ", statusCode=" + statusCode;
        }
        return defaultMessage;
    }

    private void validateDisconnectResponse(String responseBody) {
        // A blank disconnect reply counts as success.
        if (isBlank(responseBody)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        // Runs before the error check because IM003 is not "0000" and would otherwise be treated
        // as an error and thrown.
        if (isIgnorableDisconnectError(jsonObject)) {
            FineLoggerFactory.getLogger().info("IM channel disconnect ignored, statusCode={}, message={}",
                    normalizeText(jsonObject.getString("statusCode")),
                    resolveDisconnectErrorMessage(jsonObject));
            return;
        }
        if (isErrorResponse(jsonObject)) {
            throw mapBusinessError(jsonObject, "IM channel disconnect failed");
        }
    }

    // Status code IM003 is tolerated on disconnect
    private boolean isIgnorableDisconnectError(JSONObject jsonObject) {
        // A null object or a missing statusCode is not ignorable.
        return "IM003".equals(normalizeText(jsonObject == null ? null : jsonObject.getString("statusCode")));
    }

    /**
     * Returns null, not an empty map, when the reply has no checks or no channel check; otherwise
     * an immutable one-entry map keyed "channel".
     */
    private Map<String, ImChannelHealthCheckDTO> toChecks(HealthResponse response) {
        if (response == null) {
            return null;
        }
        if (response.getChecks() == null || response.getChecks().getChannel() == null) {
            return null;
        }
        return Collections.singletonMap("channel", toChannelCheckDTO(response.getChecks().getChannel()));
    }

    /**
     * Copies the channel status and converts its probe, which may itself be null.
     */
    private ImChannelHealthCheckDTO toChannelCheckDTO(ChannelCheckResponse channel) {
        if (channel == null) {
            return null;
        }
        return ImChannelHealthCheckDTO.builder()
                .status(normalizeText(channel.getStatus()))
                .probe(toProbeDTO(channel.getProbe()))
                .build();
    }

    /**
     * Strings are trimmed and latencyMs is passed through as is, so any field may be null.
     */
    private ImChannelHealthProbeDTO toProbeDTO(ProbeResponse probe) {
        if (probe == null) {
            return null;
        }
        return ImChannelHealthProbeDTO.builder()
                .status(normalizeText(probe.getStatus()))
                .mode(normalizeText(probe.getMode()))
                .checkedAt(normalizeText(probe.getCheckedAt()))
                .latencyMs(probe.getLatencyMs())
                .error(normalizeText(probe.getError()))
                .build();
    }

    // The IM endpoints live under the FineAI root, not under its "/v1" path
    private String stripV1Suffix(String url) {
        // A blank config URL fails here with IllegalArgumentException. Only an exact trailing
        // "/v1" is cut, by dropping its three characters: ".../v1" becomes "..." but ".../v1/"
        // stays unchanged.
        String normalizedUrl = requireText(url, "FineAI url can not be blank");
        if (normalizedUrl.endsWith("/v1")) {
            return normalizedUrl.substring(0, normalizedUrl.length() - 3);
        }
        return normalizedUrl;
    }

    /**
     * Blank means null or whitespace only; the returned value is trimmed, so callers always get
     * text without outer spaces.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Unlike requireText this allows blank values and keeps null as null, and turns
     * whitespace-only text into an empty string.
     */
    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Each method returns the raw reply body. The callers' catch blocks give status-specific
     * handling only to Spring's HttpStatusCodeException and treat ResourceAccessException as a
     * timeout; any other exception becomes a generic failure.
     */
    interface ImChannelHttpExecutor {
        String post(String url, String requestBody);

        String get(String url);

        String delete(String url);
    }

    /**
     * Default transport delegating to HttpRequestUtil; DELETE is sent with an empty body.
     */
    static class FineImChannelHttpExecutor implements ImChannelHttpExecutor {
        @Override
        public String post(String url, String requestBody) {
            return HttpRequestUtil.post(url, requestBody);
        }

        @Override
        public String get(String url) {
            return HttpRequestUtil.get(url);
        }

        @Override
        public String delete(String url) {
            return HttpRequestUtil.delete(url, "");
        }
    }

    /**
     * Binding target for the connect reply; fastjson fills it through the setters, so field names
     * must match the JSON keys.
     */
    static class ConnectResponse {
        private String connectionId;
        private String channelType;
        private String botKey;
        private String status;

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getChannelType() {
            return channelType;
        }

        public void setChannelType(String channelType) {
            this.channelType = channelType;
        }

        public String getBotKey() {
            return botKey;
        }

        public void setBotKey(String botKey) {
            this.botKey = botKey;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Top of the health reply tree: checks holds channel, which holds probe, and toChecks walks
     * the tree in that order.
     */
    static class HealthResponse {
        private String connectionId;
        private String status;
        private ChecksResponse checks;

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public ChecksResponse getChecks() {
            return checks;
        }

        public void setChecks(ChecksResponse checks) {
            this.checks = checks;
        }
    }

    /**
     * Only the "channel" check is modelled; other check keys in the reply are not mapped.
     */
    static class ChecksResponse {
        private ChannelCheckResponse channel;

        public ChannelCheckResponse getChannel() {
            return channel;
        }

        public void setChannel(ChannelCheckResponse channel) {
            this.channel = channel;
        }
    }

    /**
     * Status of the channel check and its optional probe details.
     */
    static class ChannelCheckResponse {
        private String status;
        private ProbeResponse probe;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public ProbeResponse getProbe() {
            return probe;
        }

        public void setProbe(ProbeResponse probe) {
            this.probe = probe;
        }
    }

    /**
     * Probe details copied into ImChannelHealthProbeDTO; checkedAt is kept as text rather than
     * parsed as a time.
     */
    static class ProbeResponse {
        private String status;
        private String mode;
        private String checkedAt;
        /**
         * Boxed so an absent latency stays null instead of becoming 0.
         */
        private Integer latencyMs;
        private String error;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getCheckedAt() {
            return checkedAt;
        }

        public void setCheckedAt(String checkedAt) {
            this.checkedAt = checkedAt;
        }

        public Integer getLatencyMs() {
            return latencyMs;
        }

        public void setLatencyMs(Integer latencyMs) {
            this.latencyMs = latencyMs;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
