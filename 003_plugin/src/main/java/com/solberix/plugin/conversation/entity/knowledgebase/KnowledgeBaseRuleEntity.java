/*
 * Maps a knowledge-space rule to the table fine_ai_knowledge_base_rule. Lombok generates the
 * accessors, and because callSuper is false, equals and hashCode cover only these fields.
 */
package com.solberix.plugin.conversation.entity.knowledgebase;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A rule row of a knowledge space. Type and status are stored as enum names.
 */
@Entity
@Table(name = "fine_ai_knowledge_base_rule")
@Data
@EqualsAndHashCode(callSuper = false)
public class KnowledgeBaseRuleEntity extends BaseEntity {

    @Column(name = "knowledge_base_id", length = 255)
    private String knowledgeBaseId;

    /**
     * type and status hold enum names as text, so renaming an enum constant leaves rows already
     * stored with names that no longer match it.
     */
    @Column(name = "type", length = 64)
    private String type;

    /**
     * Instruction text may run up to 65536 characters.
     */
    @Column(name = "instruction", length = 65536)
    private String instruction;

    @Column(name = "scope", length = 255)
    private String scope;

    @Column(name = "status", length = 64)
    private String status;

    @Column(name = "attachment_id", length = 255)
    private String attachmentId;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
