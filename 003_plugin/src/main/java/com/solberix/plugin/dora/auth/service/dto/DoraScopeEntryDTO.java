/*
 * Carries one scope entry between the service layer and its callers. The entry holds a principal
 * (type plus id), a resource type, a scope and an effect. A static factory copies those values
 * from the persistence entity one field at a time through the Lombok builder.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Service 层 Scope 条目 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraScopeEntryDTO {
    private String id;
    private DoraPrincipalType principalType;
    private String principalId;
    private String resourceType;
    private DoraResourceScope scope;
    private DoraAuthEffect effect;

    /**
     * 从实体构造 DTO。
     *
     * @param entity Scope 条目实体
     * @return 对应的 DTO 实例
     */
    public static DoraScopeEntryDTO fromEntity(DoraPrincipalScopeEntryEntity entity) {
        // A null entity maps to null rather than to an empty DTO, so a missing entity stays
        // distinct from one whose fields are all null.
        if (entity == null) {
            return null;
        }
        return DoraScopeEntryDTO.builder()
                .id(entity.getId())
                .principalType(entity.getPrincipalType())
                .principalId(entity.getPrincipalId())
                .resourceType(entity.getResourceType())
                .scope(entity.getScope())
                .effect(entity.getEffect())
                .build();
    }

}
