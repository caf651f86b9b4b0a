/*
 * Maps a stored task bean to its API shape. fromBean copies the identity, schedule, status,
 * channel, user-id and audit fields. It leaves users, conversationId, taskSource, receiveEnabled,
 * reachedUserCount and lastExecutionTime null for the service to fill. Channels and user ids go
 * into fresh ArrayLists, so changing the DTO's lists does not change whatever list the bean
 * returned.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.bean.enums.TaskType;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled push task as the API shows it; users, counts and times are filled in by the service.
 */
@Data
public class ScheduledPushTaskDTO {

    private String id;
    private String agentId;
    private String agentName;
    private String taskName;
    private String taskPrompt;
    private TaskType taskType;
    private PushFrequency pushFrequency;
    private String cronExpression;
    private Integer intervalValue;
    private IntervalUnit intervalUnit;
    private TaskStatus status;
    private List<PushChannel> channels;
    /**
     * These ids come straight from the bean. The matching users list below is only set by the
     * service.
     */
    private List<String> userIds;
    private List<ScheduledPushUserDTO> users;
    private String conversationId;
    private String taskSource;
    private Boolean receiveEnabled;
    private Integer reachedUserCount;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    private Long lastExecutionTime;

    /**
     * Returns null for a null bean instead of an empty DTO.
     */
    public static ScheduledPushTaskDTO fromBean(ScheduledPushTaskBean bean) {
        if (bean == null) {
            return null;
        }
        ScheduledPushTaskDTO dto = new ScheduledPushTaskDTO();
        dto.setId(bean.getId());
        dto.setAgentId(bean.getAgentId());
        dto.setAgentName(bean.getAgentName());
        dto.setTaskName(bean.getTaskName());
        dto.setTaskPrompt(bean.getTaskPrompt());
        dto.setTaskType(bean.getTaskType());
        dto.setPushFrequency(bean.getPushFrequency());
        dto.setCronExpression(bean.getCronExpression());
        dto.setIntervalValue(bean.getIntervalValue());
        dto.setIntervalUnit(bean.getIntervalUnit());
        dto.setStatus(bean.getStatus());
        // Wrapping in a new ArrayList gives the DTO its own list. Adding or removing channels here
        // does not touch the bean.
        dto.setChannels(new ArrayList<>(bean.safeChannels()));
        dto.setUserIds(new ArrayList<>(bean.safeUserIds()));
        dto.setCreatedBy(bean.getCreatedBy());
        dto.setCreatedAt(bean.getCreatedAt());
        dto.setUpdatedAt(bean.getUpdatedAt());
        return dto;
    }
}
