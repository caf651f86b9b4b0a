/*
 * Names an artifact by agent, session and path, with a file name and visibility given as raw text.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class CreateArtifactShareRequest {

    private String agentId;

    private String sessionId;

    private String artifactPath;

    private String fileName;

    private String visibility;
}
