/*
 * Describes one channel connection by id, channel type, bot key and status, all strings.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * 渠道连接信息。
 */
@Data
@Builder
public class ImChannelConnectionDTO {
    private String connectionId;
    private String channelType;
    private String botKey;
    private String status;
}
