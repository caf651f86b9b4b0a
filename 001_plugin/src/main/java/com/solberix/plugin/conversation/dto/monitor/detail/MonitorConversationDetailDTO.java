/*
 * Request body for the question-detail monitor query, holding the time range, the filter list,
 * optional sorts and optional paging; Lombok supplies the accessors and, since no field is final,
 * a no-args constructor.
 */
package com.solberix.plugin.conversation.dto.monitor.detail;

import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryFilterDTO;
import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryPaginationDTO;
import com.solberix.plugin.conversation.dto.monitor.query.MonitorQuerySortDTO;
import com.solberix.plugin.conversation.dto.monitor.query.MonitorQueryTimeRangeDTO;

import java.util.List;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * 问答明细查询：时间范围、筛选条件、排序与分页
 */
@Data
public class MonitorConversationDetailDTO {
    private MonitorQueryTimeRangeDTO timeRange;
    private List<MonitorQueryFilterDTO> filters;
    /**
     * Only the first sort is applied.
     */
    @Nullable
    private List<MonitorQuerySortDTO> sorts;
    /**
     * Marked nullable, so code reading this field must handle a request that asks for no
     * particular page.
     */
    @Nullable
    private MonitorQueryPaginationDTO pagination;
}
