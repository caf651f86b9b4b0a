package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * IM 渠道健康探测结果。
 */
@Data
@Builder
public class ImChannelHealthProbeDTO {

    /** 探测结果状态。 */
    private String status;

    /** 探测模式。 */
    private String mode;

    /** 探测时间。 */
    private String checkedAt;

    /** 探测耗时（毫秒）。 */
    private Integer latencyMs;

    /** 失败原因。 */
    private String error;
}
