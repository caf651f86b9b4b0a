/*
 * Lombok transfer object mirroring the permission entity's columns plus its inherited id;
 * fromEntity converts in one direction only, from entity to DTO.
 */
package com.solberix.plugin.dora.auth.service.dto;

import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraPermissionType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Service 层权限点 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraPermissionDTO {
    private String id;
    private String permissionCode;
    private String permissionName;
    private String resourceType;
    private String action;
    private String description;
    private DoraPermissionType permissionType;
    /**
     * A primitive, so a DTO built without it is disabled, while a new entity starts enabled.
     */
    private boolean enabled;

    /**
     * 从实体构造 DTO；实体为 null 时返回 null。
     */
    public static DoraPermissionDTO fromEntity(DoraPermissionEntity entity) {
        if (entity == null) {
            return null;
        }
        // Copies the id from the entity's base class and every column unchanged; nothing is
        // trimmed or defaulted.
        return DoraPermissionDTO.builder()
                .id(entity.getId())
                .permissionCode(entity.getPermissionCode())
                .permissionName(entity.getPermissionName())
                .resourceType(entity.getResourceType())
                .action(entity.getAction())
                .description(entity.getDescription())
                .permissionType(entity.getPermissionType())
                .enabled(entity.isEnabled())
                .build();
    }
}
