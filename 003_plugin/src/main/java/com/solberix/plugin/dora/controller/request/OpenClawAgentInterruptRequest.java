package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Interrupt request parameters
 *
 */
@Data
public class OpenClawAgentInterruptRequest {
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
     * Channel type
     */
    @NotBlank(message = "channelType cannot be empty")
    private String channelType;
    /**
     * Query ID to interrupt
     */
    @NotBlank(message = "queryId cannot be empty")
    private String queryId;
    /**
     * Trace ID
     */
    private String traceId;
}
