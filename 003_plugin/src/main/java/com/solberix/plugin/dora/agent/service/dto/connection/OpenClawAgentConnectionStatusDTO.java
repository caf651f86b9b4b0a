/*
 * Lombok bean reporting a connection's state; the boxed Long fields may stay null when unset,
 * whereas connected defaults to false.
 */
package com.solberix.plugin.dora.agent.service.dto.connection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawAgentConnectionStatusDTO {

    /**
     * 是否连接
     */
    private boolean connected;

    /**
     * 使用次数
     */
    private Long usageCount;

    /**
     * 最后使用时间
     */
    private Long lastAccessTime;

}
