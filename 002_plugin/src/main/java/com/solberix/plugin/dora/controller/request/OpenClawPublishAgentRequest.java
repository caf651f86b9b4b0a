package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of publishing an agent through OpenClaw; the agent id comes from the path.
 */
@Data
public class OpenClawPublishAgentRequest {
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    @NotBlank(message = "channelType cannot be empty")
    private String channelType;
    private String traceId;
}
