/*
 * Stores each agent-to-tag link as one row, indexed on agent_id and on tag_id so lookups work from
 * either side. Lombok generates the accessors, and equals and hashCode compare only the fields
 * declared here, not those inherited from BaseEntity.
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
 * Ties one tag to one agent, in the agent's tag order.
 */
@Entity
@Table(name = "fine_dora_agent_tag_ref", indexes = {
        @Index(name = "dora_agent_tag_ref_aid_idx", columnList = "agent_id"),
        @Index(name = "dora_agent_tag_ref_tid_idx", columnList = "tag_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentTagRefEntity extends BaseEntity {

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "tag_id", length = 255)
    private String tagId;

    // Boxed, so a row can hold no position at all.
    @Column(name = "sort_order")
    private Integer sortOrder;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
