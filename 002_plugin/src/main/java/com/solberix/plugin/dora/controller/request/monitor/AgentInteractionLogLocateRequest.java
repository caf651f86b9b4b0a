package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

import java.util.List;

/**
 * Finds the page of the interaction log list that holds one query.
 */
@Data
public class AgentInteractionLogLocateRequest {

    private String queryId;
    private Long startTime;
    private Long endTime;
    private String agentId;
    private List<String> statusList;
    private Integer pageSize;
}
