package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * 渠道连接健康测试结果。
 */
@Data
@Builder
public class ImChannelHealthCheckDTO {

    /** 连接状态。 */
    private String status;

    /** 本次探测结果。 */
    private ImChannelHealthProbeDTO probe;
}
