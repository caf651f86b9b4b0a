package com.solberix.plugin.dora.controller.request;

import lombok.Data;

/**
 * Names one artifact file of a session by its path inside the session workspace.
 */
@Data
public class AgentArtifactRequest {
    private String sessionId;
    private String path;
}
