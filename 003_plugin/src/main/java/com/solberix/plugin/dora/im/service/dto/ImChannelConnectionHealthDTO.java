/*
 * Holds a connection's status together with its health check results in a map keyed by string.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

import java.util.Map;

/**
 * 渠道连接健康状态。
 */
@Data
@Builder
public class ImChannelConnectionHealthDTO {
    private String connectionId;
    private String status;
    private Map<String, ImChannelHealthCheckDTO> checks;
}
