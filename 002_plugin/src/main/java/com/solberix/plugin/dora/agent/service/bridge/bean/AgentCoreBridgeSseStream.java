/*
 * Holds the input stream and HTTP connection of a server-sent events response, so callers can
 * release both through one close call, for example in try-with-resources.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

@Data
public class AgentCoreBridgeSseStream implements Closeable {

    private final AtomicBoolean closed = new AtomicBoolean(false);

    private InputStream inputStream;

    private HttpURLConnection connection;

    @Override
    public void close() throws IOException {
        // Only the first close call gets past this point; repeated or concurrent calls return at
        // once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // A failure while closing the stream is held rather than thrown, so disconnect still runs;
        // it is rethrown afterwards.
        IOException thrown = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                thrown = e;
            }
        }

        if (connection != null) {
            connection.disconnect();
        }

        if (thrown != null) {
            throw thrown;
        }
    }

}
