package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of reading an artifact of a session through OpenClaw.
 */
@Data
public class OpenClawArtifactRequest {
    @NotBlank(message = "sessionId cannot be empty")
    private String sessionId;
    @NotBlank(message = "path cannot be empty")
    private String path;
}
