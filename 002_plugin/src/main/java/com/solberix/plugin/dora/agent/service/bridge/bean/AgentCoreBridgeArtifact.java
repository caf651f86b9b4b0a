package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;

/**
 * An artifact file read whole from a bridge thread.
 */
@Data
public class AgentCoreBridgeArtifact {

    private byte[] content;
    private String contentType;
    private String contentDisposition;
    private String fileName;
}
