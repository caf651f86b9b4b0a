/*
 * Lombok data bean naming a sort column; desc is a primitive boolean, so it is false unless set.
 */
package com.solberix.plugin.conversation.dto.monitor.query;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorQuerySortDTO {
    String columnName;
    boolean desc;
}
