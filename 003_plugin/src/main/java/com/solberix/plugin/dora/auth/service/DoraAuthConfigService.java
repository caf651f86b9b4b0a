/*
 * Declares admin operations on the authorization model. Read calls return DTOs, while write calls
 * take ids, DTOs or flags and return nothing, except saveCustomRole, which returns a role DTO.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraCurrentUserCapabilitiesDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraPermissionDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraRoleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraScopeEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserScopePermissionDetailDTO;

import java.util.List;

/**
 * Admin-side configuration of roles, permissions, user role bindings, agent reachability and
 * per-user scope entries.
 */
public interface DoraAuthConfigService {
    DoraUserScopePermissionDetailDTO getUserScopePermissionDetail(String userId);

    /**
     * Takes a UserAuthority rather than a user id, unlike the per-user detail lookup above.
     */
    DoraCurrentUserCapabilitiesDTO getCurrentUserCapabilities(UserAuthority userAuthority);

    List<DoraRoleDTO> listRoles();

    DoraRoleDTO saveCustomRole(DoraRoleDTO role);

    List<DoraPermissionDTO> listPermissions();

    void replaceRolePermissions(String roleId, List<String> permissionIds);

    void replaceUserRoleBindings(String userId, List<String> roleIds);

    void saveAgentReachability(DoraAgentReachabilityRuleDTO rule);

    /**
     * Takes one user, one agent and an enabled flag, plus a creator id, instead of the whole rule
     * DTO that saveAgentReachability takes.
     */
    void updateUserAgentReachability(String userId, String agentId, boolean enabled, String creatorId);

    void replaceUserScopeEntries(String userId, String resourceType, List<DoraScopeEntryDTO> entries);
}
