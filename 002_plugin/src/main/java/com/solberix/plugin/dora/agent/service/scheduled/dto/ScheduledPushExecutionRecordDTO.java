/*
 * Turns one stored run of a scheduled push into its API form. fromBatch copies ten batch fields,
 * and fromTarget maps one target bean to one recipient. fromBatch leaves targetTypes and
 * recipients null, so the caller must build recipients with fromTarget and set the type list
 * itself. Both factories return null for null input, so a caller that maps a list of beans can get
 * null entries.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import lombok.Data;

import java.util.List;

/**
 * One run of a scheduled push task as the API shows it, with its recipients.
 */
@Data
public class ScheduledPushExecutionRecordDTO {

    private String id;
    private String taskId;
    private Long executionTime;
    private ScheduledPushExecutionStatus status;
    private String sendMessage;
    private String conditionQueryId;
    private String contentQueryId;
    private String errorMessage;
    private Long createdAt;
    private Long updatedAt;
    /**
     * fromBatch never sets this field, so it stays null unless the caller fills it.
     */
    private List<TargetType> targetTypes;
    private List<ScheduledPushExecutionRecipientDTO> recipients;

    /**
     * Target types and recipients are not filled in; the caller sets them.
     */
    public static ScheduledPushExecutionRecordDTO fromBatch(ScheduledPushExecutionBatchBean batch) {
        if (batch == null) {
            return null;
        }
        ScheduledPushExecutionRecordDTO dto = new ScheduledPushExecutionRecordDTO();
        dto.setId(batch.getId());
        dto.setTaskId(batch.getTaskId());
        dto.setExecutionTime(batch.getExecutionTime());
        dto.setStatus(batch.getStatus());
        dto.setSendMessage(batch.getSendMessage());
        dto.setConditionQueryId(batch.getConditionQueryId());
        dto.setContentQueryId(batch.getContentQueryId());
        dto.setErrorMessage(batch.getErrorMessage());
        dto.setCreatedAt(batch.getCreatedAt());
        dto.setUpdatedAt(batch.getUpdatedAt());
        return dto;
    }

    /**
     * One receiver of the run.
     */
    @Data
    public static class ScheduledPushExecutionRecipientDTO {
        private String id;
        private TargetType targetType;
        private String targetId;
        private String userName;
        private ScheduledPushExecutionStatus status;
        private String monitorQueryId;
        private String monitorSessionId;
        /**
         * The channel type is kept as plain text, copied as the target bean stores it, not as a
         * PushChannel.
         */
        private String channelType;
        private String errorMessage;
        /**
         * Whether the monitor session of this receiver still exists; false until checked.
         */
        private boolean sessionRecordExists;

        /**
         * Copies nine target fields and leaves sessionRecordExists alone, so it stays false until
         * a caller checks the monitor session and sets it.
         */
        public static ScheduledPushExecutionRecipientDTO fromTarget(ScheduledPushExecutionTargetBean target) {
            if (target == null) {
                return null;
            }
            ScheduledPushExecutionRecipientDTO dto = new ScheduledPushExecutionRecipientDTO();
            dto.setId(target.getId());
            dto.setTargetType(target.getTargetType());
            dto.setTargetId(target.getTargetId());
            dto.setUserName(target.getUserName());
            dto.setStatus(target.getStatus());
            dto.setMonitorQueryId(target.getMonitorQueryId());
            dto.setMonitorSessionId(target.getMonitorSessionId());
            dto.setChannelType(target.getChannelType());
            dto.setErrorMessage(target.getErrorMessage());
            return dto;
        }
    }
}
