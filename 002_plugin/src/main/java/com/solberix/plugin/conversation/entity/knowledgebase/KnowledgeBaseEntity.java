/*
 * Maps a knowledge space to fine_ai_knowledge_base: name, description, icon, a scope string,
 * creator and times. Rule and document counts and the editable flag are not columns;
 * KnowledgeBaseBean takes the counts from its caller and leaves the flag at its default.
 */
package com.solberix.plugin.conversation.entity.knowledgebase;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A knowledge space row.
 */
@Entity
@Table(name = "fine_ai_knowledge_base")
@Data
@EqualsAndHashCode(callSuper = false)
public class KnowledgeBaseEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "description", length = 65536)
    private String description;

    @Column(name = "icon", length = 65536)
    private String icon;

    @Column(name = "scope", length = 255)
    private String scope;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
