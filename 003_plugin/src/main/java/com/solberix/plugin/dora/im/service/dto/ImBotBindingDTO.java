/*
 * Links a bot on a channel to an agent, storing the channel type as a plain string.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * IM Bot绑定信息。
 */
@Data
@Builder
public class ImBotBindingDTO {
    private String bindingId;
    private String channelType;
    private String botId;
    private String agentId;
    private ImChannelCredentialDTO credentials;
}
