/*
 * Holds the three keys that pick out one external session for a history lookup; any key left null
 * or blank fails validation.
 */
package com.solberix.plugin.dora.controller.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class OpenClawSessionHistoryRequest {
    @NotBlank(message = "publishedAgentId cannot be empty")
    private String publishedAgentId;
    @NotBlank(message = "externalSessionKey cannot be empty")
    private String externalSessionKey;
    @NotBlank(message = "channelType cannot be empty")
    private String channelType;
}
