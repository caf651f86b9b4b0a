/*
 * Lombok data bean for paging; both primitive ints read as zero when unset.
 */
package com.solberix.plugin.conversation.dto.monitor.query;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
public class MonitorQueryPaginationDTO {
    int page;
    int pageSize;
}
