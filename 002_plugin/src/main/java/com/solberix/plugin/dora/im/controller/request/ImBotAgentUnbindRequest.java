/*
 * Carries the channel and agent of a bot unbinding, both declared not blank, with getters that
 * return them trimmed, or null when absent.
 */
package com.solberix.plugin.dora.im.controller.request;

import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of unbinding an IM bot from an agent.
 */
@Data
public class ImBotAgentUnbindRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "agentId can not be blank")
    private String agentId;

    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public String getNormalizedAgentId() {
        return agentId == null ? null : agentId.trim();
    }
}
