/*
 * JPA entity recording one run of a scheduled push task: which task ran, when it ran, its status,
 * the message sent, the ids of the condition and content queries, and the bridge job and execution
 * it was submitted to. The message and error columns allow 65536 characters, while the id columns
 * are capped at 255.
 */
package com.solberix.plugin.dora.agent.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时推送的一次执行批次。
 */
@Entity
@Table(name = "fine_ai_scheduled_push_execution_batch")
@Data
@EqualsAndHashCode(callSuper = false)
public class ScheduledPushExecutionBatchEntity extends BaseEntity {

    @Column(name = "task_id", length = 255)
    private String taskId;

    @Column(name = "execution_time")
    private Long executionTime;

    /** ScheduledPushExecutionStatus 的名称 */
    @Column(name = "status", length = 255)
    private String status;

    /**
     * Sized at 65536 so that long generated text fits.
     */
    @Column(name = "send_message", length = 65536)
    private String sendMessage;

    /**
     * The condition query and the content query have separate ids, so each step of a run can be
     * traced on its own.
     */
    @Column(name = "condition_query_id", length = 255)
    private String conditionQueryId;

    @Column(name = "content_query_id", length = 255)
    private String contentQueryId;

    /**
     * Batch-level error text, kept apart from the per-target errors.
     */
    @Column(name = "error_message", length = 65536)
    private String errorMessage;

    /**
     * The bridge job id, the execution id and the submission time link this batch to the bridge
     * side.
     */
    @Column(name = "bridge_job_id", length = 255)
    private String bridgeJobId;

    @Column(name = "bridge_execution_id", length = 255)
    private String bridgeExecutionId;

    @Column(name = "bridge_submitted_at")
    private Long bridgeSubmittedAt;

    /**
     * Stored as a string of at most 255 characters, like the other id columns.
     */
    @Column(name = "callback_token_hash", length = 255)
    private String callbackTokenHash;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
