/*
 * Maps an agent tag to fine_dora_agent_tag, indexed by group_id so the tags of one group can be
 * listed together. Equality ignores superclass fields.
 */
package com.solberix.plugin.dora.agent.entity.tag;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An agent tag row.
 */
@Entity
@Table(name = "fine_dora_agent_tag", indexes = {
        @Index(name = "dora_agent_tag_gid_idx", columnList = "group_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentTagEntity extends BaseEntity {

    // groupId is a plain string column; no foreign key to the group table is declared here.
    @Column(name = "group_id", length = 255)
    private String groupId;

    @Column(name = "name", length = 255)
    private String name;

    @Column(name = "sort_order")
    private Integer sortOrder;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
