/*
 * Lists a session's id, name and timestamp, with brief entries for its scheduled tasks.
 */
package com.solberix.plugin.dora.agent.service.dto;

import java.util.List;
import lombok.Data;

@Data
public class SessionItemDTO {

    private String id;

    private String name;

    private Long timestamp;

    private List<ScheduledTaskBriefDTO> scheduledTasks;
}
