/*
 * Carries a tag group between AgentTagGroupEntity and callers: fromEntity builds a bean from a
 * row, and toEntity builds a new row from the bean, copying id, name, sort order, creator and both
 * times each way.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of agent tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentTagGroupBean {

    private String id;
    private String name;
    private Integer sortOrder;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;

    /**
     * A null entity gives null rather than an exception, so callers mapping a lookup result must
     * handle null.
     */
    public static AgentTagGroupBean fromEntity(AgentTagGroupEntity entity) {
        if (entity == null) {
            return null;
        }
        return AgentTagGroupBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .sortOrder(entity.getSortOrder())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Always returns a new entity; null fields, such as an unset sortOrder, stay null.
     */
    public AgentTagGroupEntity toEntity() {
        AgentTagGroupEntity entity = new AgentTagGroupEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setSortOrder(sortOrder);
        entity.setCreatedBy(createdBy);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
