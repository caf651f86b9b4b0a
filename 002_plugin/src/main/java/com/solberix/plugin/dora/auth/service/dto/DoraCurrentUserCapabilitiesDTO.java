/*
 * Describes the current user: id, name, super-admin and memory-management flags, role codes, scope
 * resource types and items, and action permissions; Lombok generates accessors, a builder and both
 * constructors.
 */
package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraCurrentUserCapabilitiesDTO {
    private String userId;
    private String username;
    private boolean superAdmin;
    private boolean memoryManagementEnabled;
    private List<String> roleCodes;
    private List<String> scopeResourceTypes;
    private List<DoraDeveloperPermissionConfigDTO> scopeItems;
    private List<String> actionPermissions;
}
