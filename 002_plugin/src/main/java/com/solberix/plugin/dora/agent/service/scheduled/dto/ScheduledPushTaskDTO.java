package com.solberix.plugin.dora.agent.service.scheduled.dto;

import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.bean.enums.TaskType;
import java.util.List;
import lombok.Data;

@Data
public class ScheduledPushTaskDTO {

    private String id;

    private String taskName;

    private String taskPrompt;

    private TaskType taskType;

    private PushFrequency pushFrequency;

    private String cronExpression;

    private Integer intervalValue;

    private IntervalUnit intervalUnit;

    private TaskStatus status;

    private List<PushChannel> channels;

    private List<Object> userIds;

    private List<Object> users;

    private String agentId;

    private String agentName;

    private String conversationId;

    private String taskSource;

    private Boolean receiveEnabled;

    private String reachedUserCount;

    private String updatedAt;

    private String lastExecutionTime;
}
