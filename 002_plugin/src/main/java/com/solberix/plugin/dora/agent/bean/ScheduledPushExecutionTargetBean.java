/*
 * Carries one receiver's record within a scheduled push run between
 * ScheduledPushExecutionTargetEntity and callers. Each record points to its batch and task, names
 * its target by type and id, and links to the monitor query and session, the bridge thread and a
 * channel binding. fromEntity and toEntity copy all fifteen fields both ways, turning targetType
 * and status between enums and their names.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionTargetEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The record of one receiver within a scheduled push run.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushExecutionTargetBean {

    private String id;
    private String batchId;
    private String taskId;
    private TargetType targetType;
    private String targetId;
    private String userName;
    private ScheduledPushExecutionStatus status;
    private String monitorQueryId;
    private String monitorSessionId;
    private String bridgeThreadId;
    private String channelBindingId;
    /**
     * A plain string, unlike targetType and status, so it is stored and read back with no enum
     * check.
     */
    private String channelType;
    private String errorMessage;
    private Long createdAt;
    private Long updatedAt;

    /**
     * A null entity returns null. targetType and status each map null or empty to null; any other
     * value must be an exact constant name, so a stored lower-case name makes valueOf throw
     * IllegalArgumentException.
     */
    public static ScheduledPushExecutionTargetBean fromEntity(ScheduledPushExecutionTargetEntity entity) {
        if (entity == null) {
            return null;
        }
        return ScheduledPushExecutionTargetBean.builder()
                .id(entity.getId())
                .batchId(entity.getBatchId())
                .taskId(entity.getTaskId())
                .targetType(entity.getTargetType() == null || entity.getTargetType().isEmpty()
                        ? null : TargetType.valueOf(entity.getTargetType()))
                .targetId(entity.getTargetId())
                .userName(entity.getUserName())
                .status(entity.getStatus() == null || entity.getStatus().isEmpty()
                        ? null : ScheduledPushExecutionStatus.valueOf(entity.getStatus()))
                .monitorQueryId(entity.getMonitorQueryId())
                .monitorSessionId(entity.getMonitorSessionId())
                .bridgeThreadId(entity.getBridgeThreadId())
                .channelBindingId(entity.getChannelBindingId())
                .channelType(entity.getChannelType())
                .errorMessage(entity.getErrorMessage())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    public ScheduledPushExecutionTargetEntity toEntity() {
        ScheduledPushExecutionTargetEntity entity = new ScheduledPushExecutionTargetEntity();
        entity.setId(id);
        entity.setBatchId(batchId);
        entity.setTaskId(taskId);
        // Writes enum names, the form fromEntity parses back; a null targetType or status is
        // stored as null and reads back as null.
        entity.setTargetType(targetType == null ? null : targetType.name());
        entity.setTargetId(targetId);
        entity.setUserName(userName);
        entity.setStatus(status == null ? null : status.name());
        entity.setMonitorQueryId(monitorQueryId);
        entity.setMonitorSessionId(monitorSessionId);
        entity.setBridgeThreadId(bridgeThreadId);
        entity.setChannelBindingId(channelBindingId);
        entity.setChannelType(channelType);
        entity.setErrorMessage(errorMessage);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
