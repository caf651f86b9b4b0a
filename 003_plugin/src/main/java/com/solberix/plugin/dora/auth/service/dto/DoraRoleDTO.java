/*
 * Lombok transfer object mirroring the role entity's columns plus its inherited id; fromEntity
 * converts only from entity to DTO.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.enums.DoraRoleType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Service 层角色 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraRoleDTO {
    private String id;
    private String roleCode;
    private String roleName;
    private String description;
    private DoraRoleType roleType;
    /**
     * A primitive, so a DTO built without it is disabled, while a new entity starts enabled.
     */
    private boolean enabled;

    /**
     * 从实体构造 DTO；实体为 null 时返回 null。
     */
    public static DoraRoleDTO fromEntity(DoraRoleEntity entity) {
        if (entity == null) {
            return null;
        }
        // Copies the inherited id and every column unchanged, the role type enum included.
        return DoraRoleDTO.builder()
                .id(entity.getId())
                .roleCode(entity.getRoleCode())
                .roleName(entity.getRoleName())
                .description(entity.getDescription())
                .roleType(entity.getRoleType())
                .enabled(entity.isEnabled())
                .build();
    }
}
