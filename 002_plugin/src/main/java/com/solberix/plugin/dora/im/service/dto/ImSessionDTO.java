/*
 * Lombok builder holding one IM session's channel, id and availability.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ImSessionDTO {
    private String channelType;
    private String sessionId;
    private boolean available;
}
