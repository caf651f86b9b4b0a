/*
 * Carries a time range and the usage metric to summarise over it; Lombok generates the accessors.
 */
package com.solberix.plugin.conversation.dto.monitor.usage;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryTimeRangeDTO;

import lombok.Data;

@Data
public class MonitorUsageOverviewDTO {
    private MonitorQueryTimeRangeDTO timeRange;
    private MonitorUsageType usageType;
}
