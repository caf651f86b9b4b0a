/*
 * Carries a time range, pagination settings and a usage type for a usage detail query; Lombok
 * generates the accessors.
 */
package com.solberix.plugin.conversation.dto.monitor.usage;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryPaginationDTO;
import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryTimeRangeDTO;

import lombok.Data;

@Data
public class MonitorUsageDetailDTO {
    private MonitorQueryTimeRangeDTO timeRange;
    private MonitorQueryPaginationDTO pagination;
    /**
     * Uses the same usage enum as the overview and trend requests.
     */
    private MonitorUsageType overviewType;
}
