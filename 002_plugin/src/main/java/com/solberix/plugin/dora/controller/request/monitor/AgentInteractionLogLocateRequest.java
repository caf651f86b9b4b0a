package com.solberix.plugin.dora.controller.request.monitor;

import java.util.List;
import lombok.Data;

@Data
public class AgentInteractionLogLocateRequest {

    private List<Object> queryId;

    private String startTime;

    private String endTime;

    private String agentId;

    private List<Object> statusList;

    private Integer pageSize;
}
