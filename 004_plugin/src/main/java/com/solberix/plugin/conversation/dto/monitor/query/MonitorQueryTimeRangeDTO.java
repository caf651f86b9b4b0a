package com.solberix.plugin.conversation.dto.monitor.query;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Time window of a record query, in epoch milliseconds on the named column. Either bound may be
 * null for an open-ended range.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorQueryTimeRangeDTO {
    String columnName;
    Long startTime;
    Long endTime;
}
