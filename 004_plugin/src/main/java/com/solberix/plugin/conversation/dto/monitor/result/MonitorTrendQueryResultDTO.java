/*
 * Pairs a time type with a monitor detail query result; Lombok generates the accessors.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import com.solberix.plugin.conversation.model.bi.basic.TimeType;

import lombok.Data;

@Data
public class MonitorTrendQueryResultDTO {
    private TimeType timeType;
    private MonitorDetailQueryResultDTO queryResult;
}
