/*
 * Forwards an incoming Teams webhook call to the FineAI IM endpoint and hands back the upstream
 * status, content type and body unchanged. proxyMessage derives the target from the configured
 * FineAI URL and opens a connection with fixed timeouts. It copies the content type and any
 * Authorization value, posts the body as UTF-8, and reads whichever response stream matches the
 * status. HTTP error statuses come back as a normal ProxyResponse, while configuration or
 * transport failures are logged and rethrown.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.TeamsWebhookProxyService;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

@AutoBind
public class FineTeamsWebhookProxyService implements TeamsWebhookProxyService {
    /**
     * Connect timeout of 10 seconds and read timeout of 60 seconds, in milliseconds as
     * HttpURLConnection expects.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 60_000;
    private static final String DEFAULT_CONTENT_TYPE = "application/json; charset=UTF-8";

    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();

    @Override
    public ProxyResponse proxyMessage(String botKey, String authorization, String requestBody, HttpServletRequest request) {
        HttpURLConnection connection = null;
        try {
            String upstreamUrl = buildTeamsMessageUrl(botKey);
            connection = openConnection(upstreamUrl);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Keeps the caller's content type so upstream parses the body the same way; the UTF-8
            // JSON default applies only when the incoming request has none.
            connection.setRequestProperty("Content-Type", resolveContentType(request));
            connection.setRequestProperty("Accept", "application/json");
            // Forwarded only when non-empty, so a blank value reaches upstream as no Authorization
            // header at all.
            if (StringUtils.isNotEmpty(authorization)) {
                connection.setRequestProperty("Authorization", authorization);
            }

            // A null body is sent as zero bytes instead of failing.
            byte[] bodyBytes = requestBody == null ? new byte[0] : requestBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bodyBytes);
            }

            // The status is read only after the body has been written and its stream closed;
            // content type and body are read after it.
            int statusCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            byte[] responseBody = readResponseBody(connection, statusCode);

            FineLoggerFactory.getLogger().info("Teams webhook proxied, botKey={}, statusCode={}", botKey, statusCode);
            return new ProxyResponse(statusCode, contentType, responseBody);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Teams webhook proxy failed, botKey={}", botKey, e);
            throw new RuntimeException("Teams webhook proxy failed", e);
        } finally {
            // Runs on success and failure alike; connection is still null if building the URL
            // failed first.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Package-private. Example: a configured URL " ai-base/v1 " is trimmed to "ai-base/v1", loses
     * its "/v1", and bot key k1 gives "ai-base/im/teams/messages/k1". The bot key is appended as
     * given, without encoding.
     */
    String buildTeamsMessageUrl(String botKey) {
        return buildFineImBaseUrl() + "/im/teams/messages/" + botKey;
    }

    private String buildFineImBaseUrl() {
        return stripV1Suffix(this.fineAIConfig.getLanguageNeutralFineAIUrl());
    }

    /**
     * Trims before checking the suffix, so surrounding spaces do not hide "/v1"; only one trailing
     * "/v1" is removed, and a URL ending in "/v1/" keeps it.
     */
    private String stripV1Suffix(String url) {
        String normalizedUrl = requireText(url, "FineAI url can not be blank");
        if (normalizedUrl.endsWith("/v1")) {
            return normalizedUrl.substring(0, normalizedUrl.length() - "/v1".length());
        }
        return normalizedUrl;
    }

    /**
     * Empty values throw IllegalArgumentException; otherwise the trimmed value is returned.
     */
    private String requireText(String value, String message) {
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    /**
     * Package-private, so code in the same package can call or override how connections are
     * opened; only the timeouts are set here.
     */
    HttpURLConnection openConnection(String upstreamUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(upstreamUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private static String resolveContentType(HttpServletRequest request) {
        String contentType = request.getContentType();
        return StringUtils.isNotEmpty(contentType) ? contentType : DEFAULT_CONTENT_TYPE;
    }

    private static byte[] readResponseBody(HttpURLConnection connection, int statusCode) throws IOException {
        // Statuses of 400 and up are read from getErrorStream, because getInputStream throws for
        // them; getErrorStream may return null, which yields an empty body.
        InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (inputStream == null) {
            return new byte[0];
        }
        try (InputStream stream = inputStream; ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream; until then each chunk of up to 1024 bytes is
            // appended.
            while ((length = stream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toByteArray();
        }
    }
}
