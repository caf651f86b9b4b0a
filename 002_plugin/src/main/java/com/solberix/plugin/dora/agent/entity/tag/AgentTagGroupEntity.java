/*
 * Maps an agent tag group to fine_dora_agent_tag_group, which declares no index; tags point to a
 * group through their own group_id column.
 */
package com.solberix.plugin.dora.agent.entity.tag;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An agent tag group row.
 */
@Entity
@Table(name = "fine_dora_agent_tag_group")
@Data
@EqualsAndHashCode(callSuper = false)
public class AgentTagGroupEntity extends BaseEntity {

    @Column(name = "name", length = 255)
    private String name;

    /**
     * sortOrder is a nullable Integer, so code that sorts groups must decide where nulls go.
     */
    @Column(name = "sort_order")
    private Integer sortOrder;

    @Column(name = "created_by", length = 255)
    private String createdBy;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}
