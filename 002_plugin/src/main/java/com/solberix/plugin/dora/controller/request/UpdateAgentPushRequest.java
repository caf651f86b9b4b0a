/*
 * Carries every field of an agent push task update, with the task named by taskId, together with
 * its schedule, channels and users.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import lombok.Data;

import java.util.List;

/**
 * Body of updating an agent push task.
 */
@Data
public class UpdateAgentPushRequest {

    private String taskId;
    private String agentId;
    private String taskName;
    private String taskPrompt;
    private PushFrequency pushFrequency;
    private String cronExpression;
    private Integer intervalValue;
    private IntervalUnit intervalUnit;
    private TaskStatus status;
    private List<PushChannel> channels;
    /**
     * Each user is wrapped in a ScheduledPushUserRequest that holds only a userId.
     */
    private List<ScheduledPushUserRequest> users;
}
