/*
 * Maps rows of fine_dora_scheduled_push_execution_batch: one run of a task with its time, status,
 * sent message, condition and content query ids, and any error. Status is raw text here, while
 * ScheduledPushExecutionBatchBean exposes a ScheduledPushExecutionStatus, so the text must be
 * converted when it is carried over.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A batch row of the table used before the rename; read once by the rename upgrade.
 */
@Entity
@Table(name = "fine_dora_scheduled_push_execution_batch")
@Data
@EqualsAndHashCode(callSuper = false)
public class LegacyScheduledPushExecutionBatchEntity extends BaseEntity {

    @Column(name = "task_id", length = 255)
    private String taskId;

    @Column(name = "execution_time")
    private Long executionTime;

    @Column(name = "status", length = 255)
    private String status;

    /**
     * The message and error columns are declared with length 65536 so that long text fits. Other
     * text columns allow 255.
     */
    @Column(name = "send_message", length = 65536)
    private String sendMessage;

    @Column(name = "condition_query_id", length = 255)
    private String conditionQueryId;

    @Column(name = "content_query_id", length = 255)
    private String contentQueryId;

    @Column(name = "error_message", length = 65536)
    private String errorMessage;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
