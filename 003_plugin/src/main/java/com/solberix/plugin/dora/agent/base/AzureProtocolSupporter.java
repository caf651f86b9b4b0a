/*
 * Static helpers for calling an Azure-protocol language model endpoint over HttpURLConnection.
 * They detect the Azure provider from a protocol string, recognize and normalize endpoint URLs,
 * send a JSON POST authenticated by an api-key header, and shape streamed output into a
 * DoraLLMInvokeResult. doPost builds on createConnection and readFullStream, while wrapSafeOnToken
 * guards token callbacks by logging their exceptions. The class holds no state and cannot be
 * instantiated.
 */
package com.solberix.plugin.dora.agent.base;

import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmToolCall;
import com.fr.log.FineLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

public final class AzureProtocolSupporter {

    public static final String HEADER_API_KEY = "api-key";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_JSON = "application/json; charset=utf-8";
    /**
     * Kept lowercase because isResponsesEndpoint lowercases the cleaned endpoint before comparing
     * against it.
     */
    private static final String RESPONSES_PATH_SUFFIX = "/responses";

    private AzureProtocolSupporter() {
    }

    /**
     * Compares enum identity against the parsed value, so only a parse to AZURE yields true.
     */
    public static boolean isAzureProtocol(String protocol) {
        return LLMConfigProviderEnum.AZURE == LLMConfigProviderEnum.fromString(protocol);
    }

    /**
     * A null config counts as non-Azure instead of throwing.
     */
    public static boolean isAzureConfig(LLMClientConfig config) {
        return config != null && isAzureProtocol(config.getProtocol());
    }

    /**
     * Strips surrounding whitespace, any query string and all trailing slashes before a
     * case-insensitive suffix check, so " /openai/v1/Responses/?v=1 " reduces to
     * "/openai/v1/Responses" and matches; null gives false.
     */
    public static boolean isResponsesEndpoint(String endpoint) {
        if (endpoint == null) {
            return false;
        }
        String normalized = endpoint.trim();
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.toLowerCase().endsWith(RESPONSES_PATH_SUFFIX);
    }

    /**
     * Prepares but does not send the request: POST method, api-key and JSON content-type headers,
     * and both timeouts converted to milliseconds, e.g. 30 becomes 30000, while 0 gives 0, which
     * HttpURLConnection treats as no timeout.
     */
    public static HttpURLConnection createConnection(String url, String apiKey, int timeoutSeconds) throws Exception {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty(HEADER_API_KEY, apiKey);
        conn.setRequestProperty(HEADER_CONTENT_TYPE, APPLICATION_JSON);
        conn.setConnectTimeout(timeoutSeconds * 1000);
        conn.setReadTimeout(timeoutSeconds * 1000);
        return conn;
    }

    public static String doPost(String url, String apiKey, String body, int timeoutSeconds) throws Exception {
        HttpURLConnection conn = createConnection(url, apiKey, timeoutSeconds);
        try {
            // Must be set before getOutputStream, otherwise the connection refuses to open an
            // output stream for the body.
            conn.setDoOutput(true);
            // Closing the stream completes the UTF-8 body before the status code is requested.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For statuses 400 and above the body comes from getErrorStream, which can be null;
            // readFullStream turns null into an empty string so the error message still forms.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String responseBody = readFullStream(is);
            // The error body is read first so the exception carries both status and server text,
            // e.g. "HTTP 401: {...}".
            if (status >= 400) {
                throw new RuntimeException("HTTP " + status + ": " + responseBody);
            }
            return responseBody;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Decodes as UTF-8 and joins lines with the line breaks dropped, which keeps a JSON body
     * intact; a null stream gives an empty string, and the stream is closed afterwards.
     */
    public static String readFullStream(InputStream is) throws Exception {
        if (is == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Unlike isResponsesEndpoint it keeps the query string and case: it trims whitespace and
     * removes every trailing slash, so " /base// " becomes "/base", and null passes through
     * unchanged.
     */
    public static String normalizeEndpoint(String endpoint) {
        if (endpoint == null) {
            return endpoint;
        }
        String url = endpoint.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Fails only when there is neither non-blank content nor any tool call; whitespace-only
     * content with tool calls still succeeds, null content becomes an empty string, and token
     * counts pass through as given.
     */
    public static DoraLLMInvokeResult buildStreamResult(String content,
                                                        List<DoraLlmToolCall> toolCalls,
                                                        long inputTokens,
                                                        long outputTokens,
                                                        long totalTokens,
                                                        String modelId) {
        boolean hasContent = content != null && !content.trim().isEmpty();
        boolean hasToolCalls = toolCalls != null && !toolCalls.isEmpty();
        if (!hasContent && !hasToolCalls) {
            return DoraLLMInvokeResult.builder()
                    .success(false)
                    .modelId(modelId)
                    .errorMessage("LLM response content is empty.")
                    .build();
        }
        return DoraLLMInvokeResult.builder()
                .success(true)
                .modelId(modelId)
                .content(content != null ? content : "")
                .toolCalls(toolCalls)
                .inputTokenCount(inputTokens)
                .outputTokenCount(outputTokens)
                .totalTokenCount(totalTokens)
                .build();
    }

    /**
     * The returned consumer does nothing when the delegate is null, and logs and swallows any
     * Exception the delegate throws so one failing callback does not stop the token loop; Errors
     * still propagate.
     */
    public static Consumer<String> wrapSafeOnToken(Consumer<String> onToken) {
        return token -> {
            if (onToken != null) {
                try {
                    onToken.accept(token);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("[AzureChatSupport] onToken callback failed", e);
                }
            }
        };
    }
}
