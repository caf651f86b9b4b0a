/*
 * JPA entity defining a scheduled push task: the agent it runs, its name and type, the prompt, the
 * scheduling settings, the status, and who receives the result through which channels. Scheduling
 * columns include a push frequency name, a cron expression, and an interval unit with a value.
 * Recipients, opted-out users and channels are JSON text in columns of length 65536.
 */
package com.solberix.plugin.dora.agent.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时推送任务。枚举字段按名称存储，列表字段（渠道、用户）按 JSON 文本存储。
 */
@Entity
@Table(name = "fine_ai_scheduled_push_task")
@Data
@EqualsAndHashCode(callSuper = false)
public class ScheduledPushTaskEntity extends BaseEntity {

    /**
     * The agent name is stored next to agentId on the task row.
     */
    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "agent_name", length = 255)
    private String agentName;

    @Column(name = "task_name", length = 255)
    private String taskName;

    /** TaskType 的名称 */
    @Column(name = "task_type", length = 255)
    private String taskType;

    /**
     * The prompt column allows 65536 characters.
     */
    @Column(name = "task_prompt", length = 65536)
    private String taskPrompt;

    /** PushFrequency 的名称 */
    @Column(name = "push_frequency", length = 255)
    private String pushFrequency;

    /**
     * Cron text stored as given, at most 255 characters.
     */
    @Column(name = "cron_expression", length = 255)
    private String cronExpression;

    /** IntervalUnit 的名称 */
    @Column(name = "interval_unit", length = 255)
    private String intervalUnit;

    /**
     * Nullable Integer count of intervalUnit units.
     */
    @Column(name = "interval_value")
    private Integer intervalValue;

    /** TaskStatus 的名称 */
    @Column(name = "status", length = 255)
    private String status;

    /**
     * Creator id, stored separately from the recipient list in userIds.
     */
    @Column(name = "created_by", length = 255)
    private String createdBy;

    /** PushChannel 列表的 JSON */
    @Column(name = "channels", length = 65536)
    private String channels;

    /** 接收用户 ID 列表的 JSON */
    @Column(name = "user_ids", length = 65536)
    private String userIds;

    /** 退订用户 ID 列表的 JSON */
    @Column(name = "opted_out_user_ids", length = 65536)
    private String optedOutUserIds;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
