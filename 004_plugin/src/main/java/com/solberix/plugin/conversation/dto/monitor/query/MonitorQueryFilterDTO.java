package com.solberix.plugin.conversation.dto.monitor.query;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * One column filter of a record query: the column, the comparison and the value compared with.
 * IN and NOT_IN take a list as the value; IS_NULL and IS_NOT_NULL take none.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorQueryFilterDTO {
    String columnName;
    FilterOperatorType operator;
    Object columnValue;
}
