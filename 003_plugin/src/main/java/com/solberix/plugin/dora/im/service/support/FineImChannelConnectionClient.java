/*
 * Calls a remote IM service over HTTP to connect, health-check and disconnect messaging channels,
 * and to configure a Java gateway endpoint, Telegram webhooks and a WeCom userid resolver. Each
 * public method first checks and trims its inputs. It then builds a URL from the FineAIConfig
 * address with a trailing /v1 removed, serializes a LinkedHashMap payload with fastjson2, and
 * sends it through an ImChannelHttpExecutor. Replies are read from a data object when one is
 * present, otherwise from the top level, and isErrorResponse screens them before they are mapped
 * into DTOs. Failures become ImCredentialInvalidException, IllegalArgumentException or
 * IllegalStateException, with messages taken from the reply by resolveMessage; the connectionId
 * that connect returns is the path key used by health and disconnect.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.im.exception.ImCredentialInvalidException;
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
 * fine-im 通道连接客户端。
 * <p>
 * 当前复用现有 FineAI base url 来推导 fine-im 接口地址。
 */
@AutoBind
public class FineImChannelConnectionClient implements ImChannelConnectionClient {

    /**
     * Read on every request through buildFineImBaseUrl, so the base address is fetched again for
     * each call rather than cached in this client.
     */
    private final FineAIConfig fineAIConfig;
    /**
     * Turns a channel type plus credential DTO into a JSON string; only buildCredentialsMap uses
     * it, during connect.
     */
    private final ImChannelCredentialCodec credentialCodec;
    /**
     * Performs every POST, GET and DELETE this client sends; the package-private constructor lets
     * another implementation be supplied in its place.
     */
    private final ImChannelHttpExecutor httpExecutor;

    /**
     * Default wiring: the shared FineAIConfigImpl instance, a new codec, and the executor that
     * delegates to HttpRequestUtil.
     */
    public FineImChannelConnectionClient() {
        this(FineAIConfigImpl.getInstance(), new ImChannelCredentialCodec(), new FineImChannelHttpExecutor());
    }

    /**
     * Stores the three collaborators as given, without null checks, so a null one surfaces only
     * when a request first uses it.
     */
    FineImChannelConnectionClient(FineAIConfig fineAIConfig,
                                  ImChannelCredentialCodec credentialCodec,
                                  ImChannelHttpExecutor httpExecutor) {
        this.fineAIConfig = fineAIConfig;
        this.credentialCodec = credentialCodec;
        this.httpExecutor = httpExecutor;
    }

    /**
     * Registers a channel connection. The credentials are serialized per channel type and nested
     * under a credentials key, and the POST reply is mapped into ImChannelConnectionDTO with every
     * string field trimmed.
     */
    @Override
    public ImChannelConnectionDTO connect(String channelType, ImChannelCredentialDTO credentials) {
        // A null or whitespace-only channel type fails here, before any URL or body is built, so
        // no request is sent.
        String normalizedChannelType = requireText(channelType, "channelType can not be blank");
        if (credentials == null) {
            throw new IllegalArgumentException("渠道凭证不能为空");
        }

        // URL and body are built outside the try. A blank configured address or an empty
        // serialized credential therefore reaches the caller as the plain IllegalArgumentException
        // from requireText or buildCredentialsMap, not a wrapped failure.
        String url = buildConnectionUrl();
        String requestBody = buildRequestBody(normalizedChannelType, credentials);

        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // parseConnectResponse throws for an empty or error-shaped body, so the lines below
            // run only for a reply without an error status.
            ConnectResponse response = parseConnectResponse(responseBody);
            // A reply without connectionId, or with one that trims to empty, counts as a failed
            // connect even if the status was success. The IllegalStateException thrown below
            // passes through its own catch unchanged.
            String connectionId = response == null ? null : normalizeText(response.getConnectionId());
            if (isBlank(connectionId)) {
                throw new IllegalStateException("connectionId missing in connect response");
            }
            FineLoggerFactory.getLogger().info(
                    "IM channel connected, channelType={}, connectionId={}", normalizedChannelType, connectionId);
            return ImChannelConnectionDTO.builder()
                    .connectionId(connectionId)
                    .channelType(normalizeText(response.getChannelType()))
                    .botKey(normalizeText(response.getBotKey()))
                    .status(normalizeText(response.getStatus()))
                    .build();
        } catch (HttpStatusCodeException e) {
            // Uses errorMsg, errorMessage or message from the error body when it is JSON;
            // otherwise it falls back to the connect default text.
            String message = resolveErrorMessage(e.getResponseBodyAsString());
            // In connect, HTTP 400 and 404 become ImCredentialInvalidException, while every other
            // status becomes IllegalStateException carrying the same message and the original
            // exception as cause.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "IM channel connect rejected, channelType={}, status={}",
                        normalizedChannelType,
                        e.getStatusCode().value(),
                        e);
                throw new ImCredentialInvalidException(message);
            }
            FineLoggerFactory.getLogger().error(
                    "IM channel connect failed, channelType={}, status={}",
                    normalizedChannelType,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            // Spring raises ResourceAccessException for I/O errors such as timeouts or refused
            // connections; all of them are reported here with the timeout message.
            FineLoggerFactory.getLogger().error(
                    "IM channel connect timeout, channelType={}", normalizedChannelType, e);
            throw new IllegalStateException("IM channel connect timeout", e);
        } catch (ImCredentialInvalidException e) {
            // These rethrows keep the exceptions raised on purpose inside the try from being
            // rewrapped, whether they come from parseConnectResponse or the connectionId check.
            // They must stay ahead of catch (Exception).
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            // Anything else is logged and wrapped with the generic connect message, for example a
            // fastjson2 parse error on a non-JSON success body.
            FineLoggerFactory.getLogger().error(
                    "IM channel connect failed, channelType={}", normalizedChannelType, e);
            throw new IllegalStateException("IM channel connect failed", e);
        }
    }

    /**
     * Deletes a connection by id. A blank reply body, or one whose statusCode is IM003, counts as
     * success; any other error-shaped body raises IllegalArgumentException through
     * validateDisconnectResponse.
     */
    @Override
    public void disconnect(String connectionId) {
        String normalizedConnectionId = requireText(connectionId, "connectionId can not be blank");
        // The trimmed id becomes the last path segment: id abc gives base +
        // /im/channels/connections/abc.
        String url = buildDisconnectUrl(normalizedConnectionId);

        try {
            String responseBody = httpExecutor.delete(url);
            validateDisconnectResponse(responseBody);
            FineLoggerFactory.getLogger().info(
                    "IM channel disconnected, connectionId={}", normalizedConnectionId);
        } catch (HttpStatusCodeException e) {
            String message = resolveDisconnectErrorMessage(e.getResponseBodyAsString());
            // Unlike connect, a 400 or 404 here becomes IllegalArgumentException, the same type
            // validateDisconnectResponse throws for an error body, so both rejection paths look
            // alike to callers.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "IM channel disconnect rejected, connectionId={}, status={}",
                        normalizedConnectionId,
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "IM channel disconnect failed, connectionId={}, status={}",
                    normalizedConnectionId,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error(
                    "IM channel disconnect timeout, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel disconnect timeout", e);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException from validateDisconnectResponse and any
            // IllegalStateException pass through unchanged; these catches must precede catch
            // (Exception) to avoid rewrapping.
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "IM channel disconnect failed, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel disconnect failed", e);
        }
    }

    /**
     * Fetches the health of one connection and maps connectionId, status and the nested
     * checks.channel.probe tree into DTOs. The null guards mean a null parsed reply yields a DTO
     * with null fields rather than an exception.
     */
    @Override
    public ImChannelConnectionHealthDTO health(String connectionId) {
        String normalizedConnectionId = requireText(connectionId, "connectionId can not be blank");
        String url = buildHealthUrl(normalizedConnectionId);

        try {
            String responseBody = httpExecutor.get(url);
            // An error-shaped body makes parseHealthResponse throw IllegalArgumentException, which
            // the catch below rethrows unchanged.
            HealthResponse response = parseHealthResponse(responseBody);
            return ImChannelConnectionHealthDTO.builder()
                    .connectionId(normalizeText(response == null ? null : response.getConnectionId()))
                    .status(normalizeText(response == null ? null : response.getStatus()))
                    .checks(toChecks(response))
                    .build();
        } catch (HttpStatusCodeException e) {
            String message = resolveHealthErrorMessage(e.getResponseBodyAsString());
            // 400 and 404 map to IllegalArgumentException and other HTTP statuses to
            // IllegalStateException; both use the health default text when the body gives no
            // message.
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "IM channel health rejected, connectionId={}, status={}",
                        normalizedConnectionId,
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "IM channel health failed, connectionId={}, status={}",
                    normalizedConnectionId,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error(
                    "IM channel health timeout, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel health timeout", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "IM channel health failed, connectionId={}", normalizedConnectionId, e);
            throw new IllegalStateException("IM channel health failed", e);
        }
    }

    /**
     * Registers the Java IM endpoint with the remote service and returns the endpoint and source
     * it reports back, both trimmed. The URL is fixed; the endpoint travels only in the JSON body
     * as javaImEndpoint.
     */
    @Override
    public ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint) {
        String normalizedJavaImEndpoint = requireText(javaImEndpoint, "javaImEndpoint can not be blank");
        String url = buildJavaGatewayConfigUrl();
        String requestBody = buildJavaGatewayConfigRequestBody(normalizedJavaImEndpoint);

        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // Parsing runs before the success log, so the info line is written only when the body
            // was non-empty and not error-shaped.
            ImJavaGatewayConfigDTO response = parseJavaGatewayConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info(
                    "Java gateway configured, javaImEndpoint={}", normalizedJavaImEndpoint);
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveJavaGatewayConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "Java gateway config rejected, status={}",
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "Java gateway config failed, status={}",
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            // The gateway and WeCom log lines carry no identifier, only the HTTP status or the
            // exception itself.
            FineLoggerFactory.getLogger().error("Java gateway config timeout", e);
            throw new IllegalStateException("Java gateway config timeout", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Java gateway config failed", e);
            throw new IllegalStateException("Java gateway config failed", e);
        }
    }

    /**
     * Sets a Telegram bot webhook through the remote service. botKey and webhookUrl are required,
     * but webhookSecret is only trimmed, so a null secret goes into the payload map as null.
     */
    @Override
    public ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret) {
        String normalizedBotKey = requireText(botKey, "botKey can not be blank");
        String normalizedWebhookUrl = requireText(webhookUrl, "webhookUrl can not be blank");
        String normalizedWebhookSecret = normalizeText(webhookSecret);
        String url = buildTelegramWebhookConfigUrl();
        String requestBody = buildTelegramWebhookConfigRequestBody(
                normalizedBotKey,
                normalizedWebhookUrl,
                normalizedWebhookSecret
        );

        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // The success log is written before parsing, so it appears even when
            // parseTelegramWebhookResponse then throws for an empty or error-shaped body.
            FineLoggerFactory.getLogger().info("Telegram webhook configured, botKey={}", normalizedBotKey);
            return parseTelegramWebhookResponse(responseBody);
        } catch (HttpStatusCodeException e) {
            // The Telegram calls make no 400/404 distinction: every HTTP error status becomes
            // IllegalStateException.
            String message = resolveTelegramWebhookErrorMessage(e.getResponseBodyAsString());
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook config failed, botKey={}, status={}",
                    normalizedBotKey,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook config timeout, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook config timeout", e);
        } catch (IllegalArgumentException e) {
            // The IllegalArgumentException thrown by parseTelegramWebhookResponse for an
            // error-shaped 2xx body passes through here, so callers see a different type for
            // body-level errors than for HTTP-level ones.
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook config failed, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook config failed", e);
        }
    }

    /**
     * Reads the current webhook state for a bot. It is a POST with bot_key in the body rather than
     * a GET, it shares the parser and error texts with configTelegramWebhook, and it writes no
     * success log.
     */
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
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook info failed, botKey={}, status={}",
                    normalizedBotKey,
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook info timeout, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook info timeout", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Telegram webhook info failed, botKey={}", normalizedBotKey, e);
            throw new IllegalStateException("Telegram webhook info failed", e);
        }
    }

    /**
     * Saves the full WeCom userid resolver configuration; all four values are required and
     * trimmed. The reply is mapped back into ImWecomUseridResolverConfigDTO, including whatever
     * corpSecret and encodingAesKey the service returns.
     */
    @Override
    public ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId,
                                                                     String corpSecret,
                                                                     String token,
                                                                     String encodingAesKey) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");
        String url = buildWecomUseridResolverConfigUrl();
        String requestBody = buildWecomUseridResolverConfigRequestBody(
                normalizedCorpId,
                normalizedCorpSecret,
                normalizedToken,
                normalizedEncodingAesKey
        );

        try {
            String responseBody = httpExecutor.post(url, requestBody);
            // Besides the empty-body check, the parser throws ImCredentialInvalidException when
            // isWecomUseridResolverCredentialInvalid matches the error body, and
            // IllegalArgumentException for other errors.
            ImWecomUseridResolverConfigDTO response = parseWecomUseridResolverConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info(
                    "WeCom userid resolver configured, corpId={}", normalizedCorpId);
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "WeCom userid resolver config rejected, status={}",
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "WeCom userid resolver config failed, status={}",
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config timeout", e);
            throw new IllegalStateException("WeCom userid resolver config timeout", e);
        } catch (ImCredentialInvalidException e) {
            // Credential errors found by the parser reach the caller unchanged as
            // ImCredentialInvalidException.
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config failed", e);
            throw new IllegalStateException("WeCom userid resolver config failed", e);
        }
    }

    /**
     * Saves only the token and encodingAesKey part of the resolver configuration, at the
     * /config/server path. The body is built inline, so corpId and corpSecret keys are absent
     * rather than empty.
     */
    @Override
    public ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token,
                                                                               String encodingAesKey) {
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");
        String url = buildWecomUseridResolverServerConfigUrl();
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("token", normalizedToken);
        payload.put("encodingAesKey", normalizedEncodingAesKey);

        try {
            // Uses the same parser as the full config call, so credential-style error codes in the
            // body raise ImCredentialInvalidException. Unlike the other two WeCom calls, there is
            // no dedicated catch for that type here, so how it reaches the caller depends on which
            // catch below its type matches.
            String responseBody = httpExecutor.post(url, JSON.toJSONString(payload));
            ImWecomUseridResolverConfigDTO response = parseWecomUseridResolverConfigResponse(responseBody);
            FineLoggerFactory.getLogger().info("WeCom userid resolver server configured");
            return response;
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "WeCom userid resolver server config rejected, status={}",
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "WeCom userid resolver server config failed, status={}",
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config timeout", e);
            throw new IllegalStateException("WeCom userid resolver server config timeout", e);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config failed", e);
            throw new IllegalStateException("WeCom userid resolver server config failed", e);
        }
    }

    /**
     * Sends a corpId and corpSecret pair to the test endpoint and returns normally only when the
     * reply is non-empty and not error-shaped.
     */
    @Override
    public void testWecomUseridResolverConfig(String corpId, String corpSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        String url = buildWecomUseridResolverConfigTestUrl();
        // Reuses the full config body builder with empty strings for token and encodingAesKey, so
        // the JSON has the same four keys as a save request.
        String requestBody = buildWecomUseridResolverConfigRequestBody(
                normalizedCorpId,
                normalizedCorpSecret,
                "",
                ""
        );

        try {
            String responseBody = httpExecutor.post(url, requestBody);
            validateWecomUseridResolverConfigTestResponse(responseBody);
            FineLoggerFactory.getLogger().info(
                    "WeCom userid resolver config tested, corpId={}", normalizedCorpId);
        } catch (HttpStatusCodeException e) {
            String message = resolveWecomUseridResolverConfigErrorMessage(e.getResponseBodyAsString());
            if (e.getStatusCode() == HttpStatus.BAD_REQUEST || e.getStatusCode() == HttpStatus.NOT_FOUND) {
                FineLoggerFactory.getLogger().error(
                        "WeCom userid resolver config test rejected, status={}",
                        e.getStatusCode().value(),
                        e);
                throw new IllegalArgumentException(message, e);
            }
            FineLoggerFactory.getLogger().error(
                    "WeCom userid resolver config test failed, status={}",
                    e.getStatusCode().value(),
                    e);
            throw new IllegalStateException(message, e);
        } catch (ResourceAccessException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config test timeout", e);
            throw new IllegalStateException("WeCom userid resolver config test timeout", e);
        } catch (ImCredentialInvalidException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config test failed", e);
            throw new IllegalStateException("WeCom userid resolver config test failed", e);
        }
    }

    /**
     * Turns a connect success body into ConnectResponse. An error-shaped body throws
     * ImCredentialInvalidException rather than the IllegalArgumentException the other parsers use,
     * matching how connect treats HTTP 400/404. Fields come from data when it is an object,
     * otherwise from the top level: {data:{connectionId:c1}} and {connectionId:c1} both give c1.
     */
    private ConnectResponse parseConnectResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("IM channel connect response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw new ImCredentialInvalidException(resolveErrorMessage(jsonObject));
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            return data.toJavaObject(ConnectResponse.class);
        }
        return jsonObject.toJavaObject(ConnectResponse.class);
    }

    /**
     * Follows the same data-or-top-level rule, binding onto HealthResponse, whose nested types let
     * fastjson2 fill checks.channel.probe in one step.
     */
    private HealthResponse parseHealthResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("IM channel health response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveHealthErrorMessage(jsonObject));
        }
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            return data.toJavaObject(HealthResponse.class);
        }
        return jsonObject.toJavaObject(HealthResponse.class);
    }

    /**
     * Reads only javaImEndpoint and source; other keys in the reply are ignored.
     */
    private ImJavaGatewayConfigDTO parseJavaGatewayConfigResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("Java gateway config response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveJavaGatewayConfigErrorMessage(jsonObject));
        }
        JSONObject data = jsonObject.getJSONObject("data");
        // A reply without a data wrapper is read from the top level instead.
        JSONObject config = data == null ? jsonObject : data;
        return ImJavaGatewayConfigDTO.builder()
                .javaImEndpoint(normalizeText(config.getString("javaImEndpoint")))
                .source(normalizeText(config.getString("source")))
                .build();
    }

    /**
     * Maps webhook replies in the shape Telegram uses. ok is read as a primitive boolean, so a
     * missing ok becomes false.
     */
    private ImTelegramWebhookDTO parseTelegramWebhookResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("Telegram webhook response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveTelegramWebhookErrorMessage(jsonObject));
        }
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject config = data == null ? jsonObject : data;
        // result is read twice: once as a raw value to detect a Boolean, and once as a JSONObject
        // for the webhook details.
        Object result = config.get("result");
        JSONObject resultObject = config.getJSONObject("result");
        // When result is a Boolean, that value becomes the result flag; otherwise the flag is true
        // exactly when a result object exists. From such an object the url, pending_update_count
        // and last_error_message are copied, and without one they stay null.
        return ImTelegramWebhookDTO.builder()
                .ok(config.getBooleanValue("ok"))
                .result(result instanceof Boolean ? (Boolean) result : resultObject != null)
                .webhookUrl(normalizeText(resultObject == null ? null : resultObject.getString("url")))
                .pendingUpdateCount(resultObject == null ? null : resultObject.getInteger("pending_update_count"))
                .lastErrorMessage(normalizeText(
                        resultObject == null ? null : resultObject.getString("last_error_message")))
                .build();
    }

    /**
     * Maps the resolver config reply from data or the top level. configured is read as a
     * primitive, so a missing key gives false.
     */
    private ImWecomUseridResolverConfigDTO parseWecomUseridResolverConfigResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("WeCom userid resolver config response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            // Credential-type errors get their own exception type; every other error-shaped body
            // becomes IllegalArgumentException with the resolved message.
            if (isWecomUseridResolverCredentialInvalid(jsonObject)) {
                throw new ImCredentialInvalidException(resolveWecomUseridResolverConfigErrorMessage(jsonObject));
            }
            throw new IllegalArgumentException(resolveWecomUseridResolverConfigErrorMessage(jsonObject));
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
     * Check-only counterpart of the parser above, used by the test call: same empty-body and error
     * rules, and nothing is read from a success body.
     */
    private void validateWecomUseridResolverConfigTestResponse(String responseBody) {
        if (isBlank(responseBody)) {
            throw new IllegalStateException("WeCom userid resolver config test response is empty");
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isErrorResponse(jsonObject)) {
            if (isWecomUseridResolverCredentialInvalid(jsonObject)) {
                throw new ImCredentialInvalidException(resolveWecomUseridResolverConfigErrorMessage(jsonObject));
            }
            throw new IllegalArgumentException(resolveWecomUseridResolverConfigErrorMessage(jsonObject));
        }
    }

    /**
     * Decides whether a JSON body reports failure: status equal to error in any letter case, or a
     * non-blank statusCode other than 0000. So {statusCode:0000} and {status:ok} pass, while
     * {statusCode:IM003} and {status:ERROR} fail. A null object counts as no error.
     */
    private boolean isErrorResponse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        String status = normalizeText(jsonObject.getString("status"));
        String statusCode = normalizeText(jsonObject.getString("statusCode"));
        if ("error".equalsIgnoreCase(status)) {
            return true;
        }
        // A body with neither key counts as success, so plain payloads without a status envelope
        // parse normally.
        return !isBlank(statusCode) && !"0000".equals(statusCode);
    }

    /**
     * Every endpoint path is appended to buildFineImBaseUrl, so all of them follow the configured
     * address together.
     */
    private String buildConnectionUrl() {
        return buildFineImBaseUrl() + "/im/channels/connections";
    }

    /**
     * The id sits between connections/ and /health: id abc gives base +
     * /im/channels/connections/abc/health.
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

    /**
     * The server-side save shares the config path plus an extra /server segment.
     */
    private String buildWecomUseridResolverServerConfigUrl() {
        return buildFineImBaseUrl() + "/im/wecom/userid-resolver/config/server";
    }

    private String buildWecomUseridResolverConfigTestUrl() {
        return buildFineImBaseUrl() + "/im/wecom/userid-resolver/config/test";
    }

    /**
     * Rebuilt on each call. requireText inside stripV1Suffix throws IllegalArgumentException when
     * the configured address is null or blank.
     */
    private String buildFineImBaseUrl() {
        return stripV1Suffix(fineAIConfig.getLanguageNeutralFineAIUrl());
    }

    /**
     * Produces {channelType, credentials}, with keys kept in insertion order by LinkedHashMap.
     */
    private String buildRequestBody(String channelType, ImChannelCredentialDTO credentials) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("channelType", channelType);
        payload.put("credentials", buildCredentialsMap(channelType, credentials));
        return JSON.toJSONString(payload);
    }

    /**
     * The codec output is parsed back into a map so credentials nests as a JSON object; putting
     * the string in directly would serialize it as one quoted string value. A blank serialization
     * is rejected with the same message connect uses for null credentials.
     */
    private Map<String, Object> buildCredentialsMap(String channelType, ImChannelCredentialDTO credentials) {
        String credentialsJson = credentialCodec.serialize(channelType, credentials);
        if (isBlank(credentialsJson)) {
            throw new IllegalArgumentException("渠道凭证不能为空");
        }
        JSONObject jsonObject = JSON.parseObject(credentialsJson);
        return new LinkedHashMap<String, Object>(jsonObject);
    }

    private String buildJavaGatewayConfigRequestBody(String javaImEndpoint) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("javaImEndpoint", javaImEndpoint);
        return JSON.toJSONString(payload);
    }

    /**
     * Uses the snake_case keys bot_key, webhook_url and webhook_secret, unlike the camelCase keys
     * of the other bodies.
     */
    private String buildTelegramWebhookConfigRequestBody(String botKey, String webhookUrl, String webhookSecret) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("bot_key", botKey);
        payload.put("webhook_url", webhookUrl);
        payload.put("webhook_secret", webhookSecret);
        return JSON.toJSONString(payload);
    }

    private String buildTelegramWebhookInfoRequestBody(String botKey) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("bot_key", botKey);
        return JSON.toJSONString(payload);
    }

    /**
     * Shared by the WeCom save and test calls; the test call passes empty strings for token and
     * encodingAesKey.
     */
    private String buildWecomUseridResolverConfigRequestBody(String corpId,
                                                              String corpSecret,
                                                              String token,
                                                              String encodingAesKey) {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("corpId", corpId);
        payload.put("corpSecret", corpSecret);
        payload.put("token", token);
        payload.put("encodingAesKey", encodingAesKey);
        return JSON.toJSONString(payload);
    }

    /**
     * Message lookup for an HTTP error body. A blank body, or one that fails to parse as JSON,
     * yields the connect default; the parse failure is logged, not thrown, so it never replaces
     * the HTTP error being handled.
     */
    private String resolveErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "IM channel connect failed";
        }
        try {
            return resolveErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse IM connect error response failed", e);
        }
        return "IM channel connect failed";
    }

    /**
     * Same pattern as the connect lookup, with the health default text.
     */
    private String resolveHealthErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "IM channel health failed";
        }
        try {
            return resolveHealthErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse IM health error response failed", e);
        }
        return "IM channel health failed";
    }

    /**
     * Same pattern, with the disconnect default text.
     */
    private String resolveDisconnectErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "IM channel disconnect failed";
        }
        try {
            return resolveDisconnectErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse IM disconnect error response failed", e);
        }
        return "IM channel disconnect failed";
    }

    /**
     * Shared by all three WeCom calls, so the server save and the test call also default to the
     * config-failed text.
     */
    private String resolveWecomUseridResolverConfigErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "WeCom userid resolver config failed";
        }
        try {
            return resolveWecomUseridResolverConfigErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse WeCom userid resolver config error response failed", e);
        }
        return "WeCom userid resolver config failed";
    }

    /**
     * Same pattern, with the Java gateway default text.
     */
    private String resolveJavaGatewayConfigErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "Java gateway config failed";
        }
        try {
            return resolveJavaGatewayConfigErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse Java gateway config error response failed", e);
        }
        return "Java gateway config failed";
    }

    /**
     * Shared by both Telegram calls, hence the generic request-failed default.
     */
    private String resolveTelegramWebhookErrorMessage(String responseBody) {
        if (isBlank(responseBody)) {
            return "Telegram webhook request failed";
        }
        try {
            return resolveTelegramWebhookErrorMessage(JSON.parseObject(responseBody));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Parse Telegram webhook error response failed", e);
        }
        return "Telegram webhook request failed";
    }

    /**
     * Each JSONObject overload only picks the default passed to resolveMessage; the String
     * overloads above delegate here after parsing.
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
     * Recognizes a resolver credential failure by statusCode in any of the three listed spellings.
     * Failing that, it checks whether data.wecomErrcode is one of the two listed numbers. For
     * example {statusCode:IM006} matches, as does {statusCode:E1, data:{wecomErrcode:40013}},
     * while any other wecomErrcode does not.
     */
    private boolean isWecomUseridResolverCredentialInvalid(JSONObject jsonObject) {
        String statusCode = normalizeText(jsonObject == null ? null : jsonObject.getString("statusCode"));
        if ("IM006".equals(statusCode)
                || "INVALID_WECOM_USERID_RESOLVER_CREDENTIAL".equals(statusCode)
                || "FineIMStatusCode.INVALID_WECOM_USERID_RESOLVER_CREDENTIAL".equals(statusCode)) {
            return true;
        }
        JSONObject data = jsonObject == null ? null : jsonObject.getJSONObject("data");
        Integer wecomErrcode = data == null ? null : data.getInteger("wecomErrcode");
        // The null check comes before the unboxed comparisons, so a missing wecomErrcode returns
        // false instead of throwing.
        return wecomErrcode != null && (wecomErrcode == 40001 || wecomErrcode == 40013);
    }

    /**
     * Picks the first non-blank text in this order: top-level errorMsg, errorMessage and message,
     * then the same three under data, then the default with statusCode appended, then the bare
     * default. With the disconnect default, {statusCode:IM009} gives "IM channel disconnect
     * failed, statusCode=IM009", and {message:x, data:{errorMsg:y}} gives x because top-level keys
     * win.
     */
    private String resolveMessage(JSONObject jsonObject, String defaultMessage) {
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

    /**
     * An empty body means the DELETE succeeded. IM003 is checked before isErrorResponse because
     * that code is non-blank and not 0000, so it would otherwise count as an error; instead it is
     * logged at info and treated as success.
     */
    private void validateDisconnectResponse(String responseBody) {
        if (isBlank(responseBody)) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(responseBody);
        if (isIgnorableDisconnectError(jsonObject)) {
            FineLoggerFactory.getLogger().info(
                    "IM channel disconnect ignored, statusCode={}, message={}",
                    normalizeText(jsonObject.getString("statusCode")),
                    resolveDisconnectErrorMessage(jsonObject));
            return;
        }
        if (isErrorResponse(jsonObject)) {
            throw new IllegalArgumentException(resolveDisconnectErrorMessage(jsonObject));
        }
    }

    /**
     * Only the exact trimmed code IM003 is ignorable; a null object yields false.
     */
    private boolean isIgnorableDisconnectError(JSONObject jsonObject) {
        return "IM003".equals(normalizeText(jsonObject == null ? null : jsonObject.getString("statusCode")));
    }

    /**
     * Only the channel check is carried over, as a single-entry immutable map keyed channel. A
     * null response, null checks or null channel all give null rather than an empty map.
     */
    private Map<String, ImChannelHealthCheckDTO> toChecks(HealthResponse response) {
        if (response == null) {
            return null;
        }
        if (response.getChecks() != null && response.getChecks().getChannel() != null) {
            return Collections.singletonMap("channel", toChannelCheckDTO(response.getChecks().getChannel()));
        }
        return null;
    }

    /**
     * Trims the status and converts the nested probe; a null channel gives null.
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
     * The string fields are trimmed; latencyMs is copied as it is, so it stays null when the reply
     * omits it.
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

    /**
     * requireText trims the address first, then exactly one trailing /v1 is cut. So base/v1
     * becomes base, while base/v1/ and base/v2 are returned unchanged.
     */
    private String stripV1Suffix(String url) {
        String normalizedUrl = requireText(url, "FineAI url can not be blank");
        if (normalizedUrl.endsWith("/v1")) {
            return normalizedUrl.substring(0, normalizedUrl.length() - 3);
        }
        return normalizedUrl;
    }

    /**
     * Shared check for required inputs: null or whitespace-only raises IllegalArgumentException
     * with the given message; otherwise the trimmed value is returned.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Trims without rejecting: null stays null, and whitespace-only becomes an empty string, which
     * isBlank still treats as blank.
     */
    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Whitespace-only counts as blank; it is used both to reject inputs and to choose message
     * fallbacks.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The three HTTP verbs the client needs, each returning the raw reply body as a string.
     * Callers wrap every call with catches for HttpStatusCodeException and
     * ResourceAccessException.
     */
    interface ImChannelHttpExecutor {
        String post(String url, String requestBody);

        String get(String url);

        String delete(String url);
    }

    /**
     * Default executor that passes each call straight to HttpRequestUtil, with no headers, retries
     * or error handling of its own.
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
            // HttpRequestUtil.delete takes a body, so an empty string is passed because disconnect
            // sends none.
            return HttpRequestUtil.delete(url, "");
        }
    }

    /**
     * Binding target for the connect reply. fastjson2 fills it through the setters by JSON key
     * name, and missing keys stay null.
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
     * Binding target for the health reply; checks holds a ChecksResponse, which in turn holds the
     * channel check and its probe.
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
     * Declares only channel, so any other entries under checks are not bound.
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
     * Innermost probe details. latencyMs is an Integer, so a missing value stays null instead of
     * 0, and checkedAt is kept as a string.
     */
    static class ProbeResponse {
        private String status;
        private String mode;
        private String checkedAt;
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
