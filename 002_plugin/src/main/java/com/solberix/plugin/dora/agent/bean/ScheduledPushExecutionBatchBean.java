/*
 * Carries one scheduled push run between ScheduledPushExecutionBatchEntity and callers. fromEntity
 * copies every column and turns the stored status name into ScheduledPushExecutionStatus, and
 * toEntity does the reverse with status.name(), so both methods carry all fourteen fields. The
 * bean also holds the bridge job and execution ids, the submission time and a callback token hash.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionBatchEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a scheduled push task; it holds one target record per receiver.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushExecutionBatchBean {

    private String id;
    private String taskId;
    /**
     * A boxed Long, copied as is, and null when unset.
     */
    private Long executionTime;
    private ScheduledPushExecutionStatus status;
    private String sendMessage;
    private String conditionQueryId;
    private String contentQueryId;
    private String errorMessage;
    private String bridgeJobId;
    private String bridgeExecutionId;
    private Long bridgeSubmittedAt;
    /**
     * Holds the hash as the entity stores it; these methods copy it unchanged and compute nothing.
     */
    private String callbackTokenHash;
    private Long createdAt;
    private Long updatedAt;

    /**
     * A null entity returns null. A null or empty status becomes null; any other string must be an
     * exact enum name, or valueOf throws IllegalArgumentException, which aborts the whole
     * conversion.
     */
    public static ScheduledPushExecutionBatchBean fromEntity(ScheduledPushExecutionBatchEntity entity) {
        if (entity == null) {
            return null;
        }
        return ScheduledPushExecutionBatchBean.builder()
                .id(entity.getId())
                .taskId(entity.getTaskId())
                .executionTime(entity.getExecutionTime())
                .status(entity.getStatus() == null || entity.getStatus().isEmpty()
                        ? null : ScheduledPushExecutionStatus.valueOf(entity.getStatus()))
                .sendMessage(entity.getSendMessage())
                .conditionQueryId(entity.getConditionQueryId())
                .contentQueryId(entity.getContentQueryId())
                .errorMessage(entity.getErrorMessage())
                .bridgeJobId(entity.getBridgeJobId())
                .bridgeExecutionId(entity.getBridgeExecutionId())
                .bridgeSubmittedAt(entity.getBridgeSubmittedAt())
                .callbackTokenHash(entity.getCallbackTokenHash())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    public ScheduledPushExecutionBatchEntity toEntity() {
        ScheduledPushExecutionBatchEntity entity = new ScheduledPushExecutionBatchEntity();
        entity.setId(id);
        entity.setTaskId(taskId);
        entity.setExecutionTime(executionTime);
        // Stored by enum name, the form fromEntity's valueOf expects; renaming an enum constant
        // makes rows written under the old name fail to load.
        entity.setStatus(status == null ? null : status.name());
        entity.setSendMessage(sendMessage);
        entity.setConditionQueryId(conditionQueryId);
        entity.setContentQueryId(contentQueryId);
        entity.setErrorMessage(errorMessage);
        entity.setBridgeJobId(bridgeJobId);
        entity.setBridgeExecutionId(bridgeExecutionId);
        entity.setBridgeSubmittedAt(bridgeSubmittedAt);
        entity.setCallbackTokenHash(callbackTokenHash);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
