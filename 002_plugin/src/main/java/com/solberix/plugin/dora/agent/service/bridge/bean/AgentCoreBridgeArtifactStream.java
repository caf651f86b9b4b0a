package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An artifact file streamed from a bridge thread, with the HTTP status of the reply. Closing it
 * closes the stream.
 */
@Data
public class AgentCoreBridgeArtifactStream implements Closeable {

    private InputStream inputStream;
    private int statusCode;
    private String contentType;
    private String contentDisposition;
    private String fileName;

    @Override
    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
    }
}
