/*
 * Bundles the current user's identity, role codes, scope resource types, per-type scope configs
 * with their entries, and action permission strings.
 */
package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 当前用户能力视图 DTO。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraCurrentUserCapabilitiesDTO {

    private String userId;
    private String username;
    /**
     * This is a primitive, so it defaults to false when no value is given.
     */
    private boolean superAdmin;
    private List<String> roleCodes;
    private List<String> scopeResourceTypes;
    private List<DoraDeveloperPermissionConfigDTO> scopeItems;
    private List<String> actionPermissions;
}
