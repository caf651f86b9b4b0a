package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * OpenClaw chat request parameters
 *
 */
@Data
public class OpenClawAgentChatRequest {
    /**
     * Published Agent ID
     */
    @NotBlank(message = "publishedAgentId cannot be empty")
    private String publishedAgentId;
    /**
     * External session key
     */
    @NotBlank(message = "externalSessionKey cannot be empty")
    private String externalSessionKey;
    /**
     * Query ID
     */
    private String queryId;
    /**
     * User message
     */
    @NotBlank(message = "userMessage cannot be empty")
    private String userMessage;
    /**
     * Channel type
     */
    @NotBlank(message = "channelType cannot be empty")
    private String channelType;
    /**
     * Trace ID
     */
    private String traceId;

}
