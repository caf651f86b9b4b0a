package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Body of saving edited text content back to an artifact of a session.
 */
@Data
public class AgentArtifactSaveRequest {

    private String sessionId;

    private String path;

    private String content;

    private String contentType;
}
