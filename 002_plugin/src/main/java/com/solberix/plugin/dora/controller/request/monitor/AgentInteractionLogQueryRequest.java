package com.solberix.plugin.dora.controller.request.monitor;

import java.util.List;
import lombok.Data;

@Data
public class AgentInteractionLogQueryRequest {

    private String startTime;

    private String endTime;

    private String agentId;

    private List<Object> statusList;

    private Integer page;

    private Integer pageSize;
}
