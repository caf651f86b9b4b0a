/*
 * Groups the run events of one query under its query, thread and run identifiers; the event list
 * starts empty and mutable instead of null.
 */
package com.solberix.plugin.dora.agent.service.dto.monitor;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunEvent;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Agent 运行事件时间线 DTO
 *
 */
@Data
public class AgentRunEventsDTO {
    private String queryId;
    private String threadId;
    private String runId;
    private List<AgentCoreBridgeRunEvent> events = new ArrayList<>();
}
