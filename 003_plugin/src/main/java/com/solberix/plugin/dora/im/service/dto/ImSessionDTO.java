/*
 * Pairs a channel type, held as a plain String, with a session id.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * IM 会话 DTO
 */
@Data
@Builder
public class ImSessionDTO {
    private String channelType;
    private String sessionId;
}
