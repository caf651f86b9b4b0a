/*
 * Carries a monitor detail query result together with its TimeType; Lombok @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import lombok.Data;

@Data
public class MonitorTrendQueryResultDTO {
    private TimeType timeType;
    private MonitorDetailQueryResultDTO queryResult;
}
