package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

/**
 * A scheduled push task bound to a session, as listed beside that session. Type and status are
 * enum names.
 */
@Data
public class ScheduledTaskBriefDTO {
    private String taskId;
    private String taskName;
    private String taskType;
    private String status;
}
