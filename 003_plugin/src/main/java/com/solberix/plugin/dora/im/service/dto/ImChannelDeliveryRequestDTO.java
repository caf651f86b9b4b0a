package com.solberix.plugin.dora.im.service.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message to deliver to the current user over an agent's IM channel. Files can only be sent
 * together with a session id.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImChannelDeliveryRequestDTO {
    private String channelType;
    private String agentId;
    private String messageType;
    private String content;
    private String sessionId;
    private List<String> artifacts;
    private List<String> attachments;
}
