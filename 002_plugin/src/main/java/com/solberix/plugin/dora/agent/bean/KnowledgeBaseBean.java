/*
 * Carries a knowledge space between KnowledgeBaseEntity and callers. fromEntity copies the stored
 * columns and takes the rule and document counts from its caller. toEntity copies the stored
 * columns back and drops the counts and editable, which have no columns.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A knowledge space: business rules and documents an agent can use.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeBaseBean {

    private String id;
    private String name;
    private String description;
    private String icon;
    /**
     * Who may see the space, e.g. PUBLIC or PRIVATE.
     */
    private String scope;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    /**
     * Primitive ints, so an unset count is 0, not null.
     */
    private int rulesCount;
    private int documentsCount;
    /**
     * Whether the current user may edit the space; not stored.
     */
    private boolean editable;

    /**
     * Returns null for a null entity. editable is not set here, so a built bean starts with false
     * until the caller decides. The counts are taken as given, e.g. 3 and 0 for three rules and no
     * documents.
     */
    public static KnowledgeBaseBean fromEntity(KnowledgeBaseEntity entity, int rulesCount, int documentsCount) {
        if (entity == null) {
            return null;
        }
        return KnowledgeBaseBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .icon(entity.getIcon())
                .scope(entity.getScope())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .rulesCount(rulesCount)
                .documentsCount(documentsCount)
                .build();
    }

    public KnowledgeBaseEntity toEntity() {
        KnowledgeBaseEntity entity = new KnowledgeBaseEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setDescription(description);
        entity.setIcon(icon);
        entity.setScope(scope);
        entity.setCreatedBy(createdBy);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }
}
