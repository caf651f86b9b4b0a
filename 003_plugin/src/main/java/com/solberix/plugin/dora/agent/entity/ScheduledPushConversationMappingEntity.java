/*
 * JPA entity in which each row links a scheduled push task and an owner to the conversation used
 * for that owner, together with a channel-side reference and an unread counter. Type and scope
 * columns hold enum names as text, and times are plain Long values.
 */
package com.solberix.plugin.dora.agent.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 定时推送任务与会话的映射：每个接收者（owner）在某个任务下对应的会话及未读数。
 */
@Entity
@Table(name = "fine_ai_scheduled_push_conversation_mapping")
@Data
@EqualsAndHashCode(callSuper = false)
public class ScheduledPushConversationMappingEntity extends BaseEntity {

    /**
     * Together with ownerType and ownerId, identifies whose conversation this row describes within
     * the task.
     */
    @Column(name = "task_id", length = 255)
    private String taskId;

    /** ConversationOwnerType 的名称 */
    @Column(name = "owner_type", length = 255)
    private String ownerType;

    @Column(name = "owner_id", length = 255)
    private String ownerId;

    /** ConversationScope 的名称 */
    @Column(name = "scope", length = 255)
    private String scope;

    /**
     * Id of the conversation that pushes for this owner are mapped to.
     */
    @Column(name = "conversation_id", length = 255)
    private String conversationId;

    /** 推送渠道侧的引用（平台推送或 IM 渠道） */
    @Column(name = "external_ref", length = 255)
    private String externalRef;

    /**
     * Nullable Integer, so an unset count reads as null rather than 0.
     */
    @Column(name = "unread_count")
    private Integer unreadCount;

    /**
     * The timestamps are plain Long numbers; nothing in this class fills them.
     */
    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
