package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;

import java.io.InputStream;

/**
 * An artifact file streamed from a bridge thread, with the HTTP status of the reply.
 */
@Data
public class AgentCoreBridgeArtifactStream {

    private InputStream inputStream;
    private int statusCode;
    private String contentType;
    private String contentDisposition;
    private String fileName;
}
