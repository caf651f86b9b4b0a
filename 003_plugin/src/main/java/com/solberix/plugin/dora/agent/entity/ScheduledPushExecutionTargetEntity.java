/*
 * JPA entity for one recipient within an execution batch. It points back to its batch through
 * batchId and also carries taskId directly. Each row holds the recipient, its own status, the
 * monitor query and session ids, the bridge thread id for that recipient's run, and the channel
 * binding and type used to deliver it.
 */
package com.solberix.plugin.dora.agent.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时推送批次中的单个推送目标（接收用户）的执行记录。
 */
@Entity
@Table(name = "fine_ai_scheduled_push_execution_target")
@Data
@EqualsAndHashCode(callSuper = false)
public class ScheduledPushExecutionTargetEntity extends BaseEntity {

    /**
     * Links the row to ScheduledPushExecutionBatchEntity by that batch's id.
     */
    @Column(name = "batch_id", length = 255)
    private String batchId;

    @Column(name = "task_id", length = 255)
    private String taskId;

    /** TargetType 的名称 */
    @Column(name = "target_type", length = 255)
    private String targetType;

    @Column(name = "target_id", length = 255)
    private String targetId;

    /**
     * User name is copied onto the row next to targetId.
     */
    @Column(name = "user_name", length = 255)
    private String userName;

    /** ScheduledPushExecutionStatus 的名称 */
    @Column(name = "status", length = 255)
    private String status;

    /**
     * Monitor query and session ids for this recipient's run, so each target can be traced
     * separately from the rest of the batch.
     */
    @Column(name = "monitor_query_id", length = 255)
    private String monitorQueryId;

    @Column(name = "monitor_session_id", length = 255)
    private String monitorSessionId;

    @Column(name = "bridge_thread_id", length = 255)
    private String bridgeThreadId;

    /**
     * Channel binding id and channel type describe the delivery path chosen for this recipient.
     */
    @Column(name = "channel_binding_id", length = 255)
    private String channelBindingId;

    @Column(name = "channel_type", length = 255)
    private String channelType;

    /**
     * Per-target error text with a length of 65536, separate from the batch-level error column.
     */
    @Column(name = "error_message", length = 65536)
    private String errorMessage;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
