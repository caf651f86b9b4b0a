/*
 * getJson and postJson send through rawGet or rawPost into execute, then hand the RawResponse to
 * unwrap, which checks the HTTP status and the ApiResponse code and returns only data. The raw
 * methods stop after execute and give back status, Content-Type and body text whatever the status,
 * leaving judgement to their caller. Each request opens and disconnects its own connection, and no
 * state is kept between calls. Status, code and I/O failures all surface as IllegalStateException.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.TypeReference;
import com.solberix.plugin.conversation.context.AutoBind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 访问外部 FR 服务的 HTTP 客户端。请求带 Bearer token；JSON 接口按 {@link ApiResponse} 解包出 data。
 */
@AutoBind
public class FineFRHttpClient {

    /**
     * Limit for opening the connection, 10 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Limit for each wait on response data, 60 s; it is not a cap on the whole request.
     */
    private static final int READ_TIMEOUT_MS = 60_000;

    /**
     * GET a JSON endpoint and return the data of its {@link ApiResponse}.
     */
    public <T> T getJson(String url, String bearerToken, TypeReference<ApiResponse<T>> type) {
        return unwrap(url, rawGet(url, bearerToken), type);
    }

    /**
     * POST the request as JSON and return the data of the {@link ApiResponse}.
     */
    public <T> T postJson(String url, Object request, String bearerToken, TypeReference<ApiResponse<T>> type) {
        // A null request sends a POST with no body and no Content-Type header; otherwise the
        // object is serialized with fastjson2.
        return unwrap(url, rawPost(url, request == null ? null : JSON.toJSONString(request), bearerToken), type);
    }

    /**
     * The response is returned whatever its status; only I/O failures throw.
     */
    public RawResponse rawGet(String url, String bearerToken) {
        return execute("GET", url, null, bearerToken);
    }

    public RawResponse rawPost(String url, String body, String bearerToken) {
        return execute("POST", url, body, bearerToken);
    }

    /**
     * A status of 400 or above, or a code other than "OK", throws with the FR message.
     */
    private <T> T unwrap(String url, RawResponse raw, TypeReference<ApiResponse<T>> type) {
        // Checked before parsing, so a failing status throws even when its body is a well-formed
        // ApiResponse.
        if (raw.status >= 400) {
            throw new IllegalStateException("FR request failed, url=" + url + ", status=" + raw.status + ", body=" + raw.body);
        }
        // A missing, empty or whitespace-only body counts as success with no data.
        if (raw.body == null || raw.body.trim().isEmpty()) {
            return null;
        }
        // The TypeReference carries T, so data is converted to the caller's type, for example a
        // SearchTemplatesResponse.
        ApiResponse<T> response = JSON.parseObject(raw.body, type);
        if (response == null) {
            return null;
        }
        // A missing code passes as OK, so only an explicit code other than "OK" fails.
        if (!response.isOk()) {
            throw new IllegalStateException("FR request failed, url=" + url + ", code=" + response.getCode()
                    + ", message=" + response.getMessage());
        }
        return response.getData();
    }

    private RawResponse execute(String method, String url, String body, String bearerToken) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            // Accept and this header go on every request, with or without a token.
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // A null or empty token sends no Authorization header at all.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if (body != null) {
                // Set only when a body is written; no charset is named although the bytes are
                // UTF-8.
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Same split as the status check in unwrap: from 400 upward the error stream is read.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // contentType is null when the server sends none.
            return new RawResponse(status, conn.getContentType(), read(stream));
        } catch (IOException e) {
            // Only I/O failures throw here; an HTTP error status comes back as an ordinary
            // RawResponse.
            throw new IllegalStateException("FR request failed, url=" + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        // A missing stream gives a null body, which unwrap treats like an empty one.
        if (stream == null) {
            return null;
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the Content-Type names.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * FR 的原始响应：状态码、Content-Type 与响应体文本。
     */
    public static final class RawResponse {
        public final int status;
        public final String contentType;
        public final String body;

        RawResponse(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
