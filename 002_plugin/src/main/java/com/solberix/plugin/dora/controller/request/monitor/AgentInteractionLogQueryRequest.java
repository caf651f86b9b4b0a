package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

import java.util.List;

/**
 * Filter and paging of the agent interaction log list; times are epoch milliseconds.
 */
@Data
public class AgentInteractionLogQueryRequest {

    private Long startTime;
    private Long endTime;
    private String agentId;
    private List<String> statusList;
    private Integer page;
    private Integer pageSize;
}
