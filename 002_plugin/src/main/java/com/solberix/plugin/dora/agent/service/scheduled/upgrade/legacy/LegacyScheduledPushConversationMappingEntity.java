/*
 * Maps rows of fine_dora_scheduled_push_conversation_mapping. Each row links a task and an owner,
 * given by type and id, within a scope to a conversation, with an unread count and Long
 * timestamps. owner_type and scope are plain strings, so the reader has to interpret their text.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A conversation mapping row of the table used before the rename; read once by the rename upgrade.
 */
@Entity
@Table(name = "fine_dora_scheduled_push_conversation_mapping")
@Data
@EqualsAndHashCode(callSuper = false)
public class LegacyScheduledPushConversationMappingEntity extends BaseEntity {

    @Column(name = "task_id", length = 255)
    private String taskId;

    @Column(name = "owner_type", length = 255)
    private String ownerType;

    @Column(name = "owner_id", length = 255)
    private String ownerId;

    @Column(name = "scope", length = 255)
    private String scope;

    @Column(name = "conversation_id", length = 255)
    private String conversationId;

    /**
     * The only wide text column of this entity, declared with length 65536; the others allow 255.
     */
    @Column(name = "external_ref", length = 65536)
    private String externalRef;

    @Column(name = "unread_count")
    private Integer unreadCount;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
