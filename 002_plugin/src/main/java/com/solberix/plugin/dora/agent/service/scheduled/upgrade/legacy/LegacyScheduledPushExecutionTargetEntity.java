/*
 * Maps rows of fine_dora_scheduled_push_execution_target: one receiver of a run, tied by batch_id
 * and task_id to its batch and task. It holds the target type and id, user name, status, monitor
 * query and session ids, and any error. Type and status are raw strings. There is no channel_type
 * column, so a row supplies no value for the bean's channel type.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A target row of the table used before the rename; read once by the rename upgrade.
 */
@Entity
@Table(name = "fine_dora_scheduled_push_execution_target")
@Data
@EqualsAndHashCode(callSuper = false)
public class LegacyScheduledPushExecutionTargetEntity extends BaseEntity {

    @Column(name = "batch_id", length = 255)
    private String batchId;

    @Column(name = "task_id", length = 255)
    private String taskId;

    @Column(name = "target_type", length = 255)
    private String targetType;

    @Column(name = "target_id", length = 255)
    private String targetId;

    @Column(name = "user_name", length = 255)
    private String userName;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "monitor_query_id", length = 255)
    private String monitorQueryId;

    @Column(name = "monitor_session_id", length = 255)
    private String monitorSessionId;

    @Column(name = "error_message", length = 65536)
    private String errorMessage;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
