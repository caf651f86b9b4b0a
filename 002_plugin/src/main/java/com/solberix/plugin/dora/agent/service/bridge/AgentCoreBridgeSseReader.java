/*
 * Reads a Server-Sent Events stream line by line as UTF-8, gathering field lines into a frame and
 * passing each completed frame to a consumer as one event. A blank line ends a frame, and lines
 * starting with a colon are comments that are skipped. The last frame is flushed at end of stream
 * even without a trailing blank line. Exceptions from the consumer leave read and stop the loop.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseFrame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * SSE 流读取器。
 */
public final class AgentCoreBridgeSseReader {

    private AgentCoreBridgeSseReader() {
    }

    /**
     * 按行解析 SSE 帧。
     */
    public static void read(InputStream inputStream, EventConsumer consumer) throws Exception {
        AgentCoreBridgeSseFrame frame = new AgentCoreBridgeSseFrame();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // A fresh frame follows every blank line, and emit passes a frame on only when
            // hasContent is true, so repeated blank lines produce no events.
            if (line.isEmpty()) {
                emit(frame, consumer);
                frame = new AgentCoreBridgeSseFrame();
                continue;
            }
            if (line.startsWith(":")) {
                continue;
            }
            frame.accept(line);
        }
        // Flushes a final frame that the stream ended without terminating.
        emit(frame, consumer);
    }

    private static void emit(AgentCoreBridgeSseFrame frame, EventConsumer consumer) throws Exception {
        if (frame.hasContent()) {
            consumer.accept(frame.toEvent());
        }
    }

    /**
     * SSE 事件消费者。
     */
    @FunctionalInterface
    public interface EventConsumer {

        /**
         * 消费单个 SSE 事件。
         */
        void accept(AgentCoreBridgeSseEvent event) throws Exception;
    }
}
