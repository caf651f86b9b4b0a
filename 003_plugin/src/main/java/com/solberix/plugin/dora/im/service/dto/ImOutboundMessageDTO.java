/*
 * Carries an outbound message request with the channel, target user, external session key, content
 * and trace id, built through the Lombok-generated builder.
 */
package com.solberix.plugin.dora.im.service.dto;

import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import lombok.Builder;
import lombok.Data;

/**
 * 主动发送消息请求 DTO
 */
@Data
@Builder
public class ImOutboundMessageDTO {
    private ImChannelType channelType;
    private String targetUserId;
    private String externalSessionKey;
    private String content;
    private String traceId;
}
