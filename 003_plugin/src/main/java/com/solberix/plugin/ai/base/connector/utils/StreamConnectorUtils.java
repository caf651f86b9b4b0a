/*
 * Relays a streamed HTTP response from an AI service line by line, either to a client through an
 * SseEmitter or to plain callbacks. createSseRestTemplate and buildHeaders prepare the outgoing
 * request. The emit variants read an OK body as UTF-8, pass each line through a caller-supplied
 * mapper and send the result as an event with a random id. They differ in how a clean end is
 * handled: emit completes the emitter, emitWithoutCompletion leaves it open, and emitWithBuffer
 * completes it unless the logic chain is the caller, while also recording failures on a shared
 * StreamReportBuffer. Every reader stops with an error once the stream outlives
 * SSE_CONNECTED_TIMEOUT, measured from the caller's start time.
 */
package com.solberix.plugin.ai.base.connector.utils;

import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.connector.bean.StreamResponse;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.client.ClientHttpResponse;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class StreamConnectorUtils {

    /**
     * Per-read socket timeout in milliseconds (60,000, one minute); a wait longer than this for
     * the next chunk fails the read.
     */
    public static final int SSE_READ_TIMEOUT = 60 * 1000;
    /**
     * Overall stream lifetime in milliseconds (600,000, ten minutes), checked against the caller's
     * start timestamp each time a line arrives.
     */
    public static final long SSE_CONNECTED_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Exact, case-sensitive status value that collectContentFromResponse requires before it reads
     * any content.
     */
    public static final String SUCCESS_STATUS = "success";

    /**
     * Builds a new template on each call with a 5,000 ms connect timeout and the one-minute read
     * timeout.
     */
    public static RestTemplate createSseRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(5000);
        factory.setReadTimeout(SSE_READ_TIMEOUT);
        return new RestTemplate(factory);
    }

    @NotNull
    public static HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Accept", "text/event-stream");
        headers.setCacheControl("no-cache");
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /**
     * A mapper exception, a failed send or the lifetime check all reach the catch block. That
     * block sends a named "error" event carrying the caller's message and then completes the
     * emitter with the original exception. A non-OK status completes the emitter with an error and
     * sends no event.
     */
    public static void emit(SseEmitter sseEmitter, ClientHttpResponse response, long start, Function<String, Object> processResponse, Function<Exception, String> processErrorMessage) throws IOException {

        if (response.getStatusCode() == HttpStatus.OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The lifetime is checked only when a line arrives, so a silent stream is
                    // limited by the read timeout instead. For example, with start at 0, a line
                    // read at 600,001 ms throws.
                    if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                        throw new IOException("SSE connected timeout");
                    }

                    sseEmitter.send(SseEmitter.event()
                            .data(processResponse.apply(line))
                            .id(UUID.randomUUID().toString()));
                }
                // Runs only after readLine returns null, that is, after the server has closed the
                // body normally.
                sseEmitter.complete();
            } catch (Exception e) {
                String errorMsg = processErrorMessage.apply(e);
                sseEmitter.send(SseEmitter.event()
                        .name("error")
                        .data(errorMsg)
                        .id(UUID.randomUUID().toString()));
                sseEmitter.completeWithError(e);
            }
        } else {
            sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
        }
    }

    /**
     * Reads and handles errors the same way as emit, but a clean end leaves the emitter open so
     * the caller can send further events or complete it; errors still complete it.
     */
    public static void emitWithoutCompletion(SseEmitter sseEmitter, ClientHttpResponse response, long start, Function<String, Object> processResponse, Function<Exception, String> processErrorMessage) throws IOException {

        if (response.getStatusCode() == HttpStatus.OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                        throw new IOException("SSE connected timeout");
                    }

                    sseEmitter.send(SseEmitter.event()
                            .data(processResponse.apply(line))
                            .id(UUID.randomUUID().toString()));
                }
            } catch (Exception e) {
                String errorMsg = processErrorMessage.apply(e);
                sseEmitter.send(SseEmitter.event()
                        .name("error")
                        .data(errorMsg)
                        .id(UUID.randomUUID().toString()));
                sseEmitter.completeWithError(e);
            }
        } else {
            sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
        }
    }

    /**
     * Parses each line into a StreamResponse with CopilotUtils.parse and passes it to the
     * consumer; no emitter is involved. Failures while reading, parse errors, consumer exceptions
     * and a non-OK status all go to processError.
     */
    public static void processResponse(ClientHttpResponse response, long start, Consumer<StreamResponse> processResponse, Consumer<Exception> processError) throws IOException {

        if (response.getStatusCode() == HttpStatus.OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                        throw new IOException("SSE connected timeout");
                    }

                    processResponse.accept(CopilotUtils.parse(line, StreamResponse.class));
                }
            } catch (Exception e) {
                processError.accept(e);
            }
        } else {
            processError.accept(new IOException("Unexpected status code: " + response.getStatusCode()));
        }
    }

    /**
     * The same StreamReportBuffer instance is passed to every mapper call, so it can carry state
     * across lines. The buffer must not be null, because both error paths call setHasError on it.
     */
    public static void emitWithBuffer(SseEmitter sseEmitter, ClientHttpResponse response, long start, BiFunction<String, StreamReportBuffer, Object> processResponse, Function<Exception, String> processErrorMessage, StreamReportBuffer streamReportBuffer, boolean isFromLogicChain) throws IOException {

        if (response.getStatusCode() == HttpStatus.OK) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                        throw new IOException("SSE connected timeout");
                    }

                    sseEmitter.send(SseEmitter.event()
                            .data(processResponse.apply(line, streamReportBuffer))
                            .id(UUID.randomUUID().toString()));
                }
                // 当 logicchain 来调用，则不主动关闭 sse
                if (!isFromLogicChain) {
                    sseEmitter.complete();
                }
            } catch (Exception e) {
                // The error flag is set before the error event is sent, so it is recorded even if
                // that send throws.
                streamReportBuffer.setHasError(true);
                String errorMsg = processErrorMessage.apply(e);
                sseEmitter.send(SseEmitter.event()
                        .name("error")
                        .data(errorMsg)
                        .id(UUID.randomUUID().toString()));
                sseEmitter.completeWithError(e);
            }
        } else {
            streamReportBuffer.setHasError(true);
            sseEmitter.completeWithError(new IOException("Unexpected status code: " + response.getStatusCode()));
        }
    }

    /**
     * Returns null for a null response and throws for any status other than exactly "success".
     * Otherwise it returns the delta content, with absent content turned into "". data and delta
     * are read without null checks, so a success chunk must carry both.
     */
    public static String collectContentFromResponse(StreamResponse streamResponse) {
        if (streamResponse == null) {
            return null;
        }

        if (!SUCCESS_STATUS.equals(streamResponse.getStatus())) {
            throw new RuntimeException("Failed to process response: " + streamResponse);
        }

        StreamResponse.StreamResponseData data = streamResponse.getData();
        StreamResponse.Delta delta = data.getDelta();

        return delta.getContent() != null ? delta.getContent() : "";
    }

    /**
     * Key names for the streamed chunk fields, matching the status, data, delta and content path
     * that collectContentFromResponse follows.
     */
    public static class STREAM_FIELD {
        public static final String STATUS = "status";
        public static final String DATA = "data";
        public static final String DELTA = "delta";
        public static final String CONTENT = "content";
        public static final String REASONING_CONTENT = "reasoning_content";
        public static final String FINISH_REASON = "finish_reason";
    }
}
