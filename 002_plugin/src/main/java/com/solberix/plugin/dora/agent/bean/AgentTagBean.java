/*
 * Carries an agent tag between AgentTagEntity and callers: fromEntity copies the stored fields
 * into a new bean, and toEntity copies them back into a new entity. groupName exists only on the
 * bean, so neither method touches it.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tag agents can carry; it belongs to one tag group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentTagBean {

    private String id;
    private String groupId;
    /**
     * Name of the group, filled in for display; not stored with the tag.
     */
    private String groupName;
    private String name;
    private Integer sortOrder;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;

    /**
     * Returns null for a null entity instead of throwing; groupName stays null until the caller
     * sets it.
     */
    public static AgentTagBean fromEntity(AgentTagEntity entity) {
        if (entity == null) {
            return null;
        }
        return AgentTagBean.builder()
                .id(entity.getId())
                .groupId(entity.getGroupId())
                .name(entity.getName())
                .sortOrder(entity.getSortOrder())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Builds a fresh entity on each call and copies every field as is, nulls included.
     */
    public AgentTagEntity toEntity() {
        AgentTagEntity entity = new AgentTagEntity();
        entity.setId(id);
        entity.setGroupId(groupId);
        entity.setName(name);
        entity.setSortOrder(sortOrder);
        entity.setCreatedBy(createdBy);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
