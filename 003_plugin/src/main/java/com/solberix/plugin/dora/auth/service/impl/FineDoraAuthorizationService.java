/*
 * Decides whether a user holds Dora permission codes. Calls with no user, no user id or no codes
 * are refused first, and super admins are let through. For anyone else, the user's enabled role
 * bindings are turned into a set of enabled permission codes, and the requested codes are matched
 * against that set by an any-of or all-of rule. checkPermission turns a refusal into a
 * DoraForbiddenException. The service keeps no state beyond its two collaborators, so calls need
 * no particular order.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.exception.DoraForbiddenException;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraAuthorizationService implements DoraAuthorizationService {

    private final DoraAuthQueryService authQueryService;
    private final DoraRoleRepo roleRepo;

    /**
     * The no-argument constructor pulls both collaborators from ConversationContext; the
     * two-argument one lets callers pass them directly.
     */
    public FineDoraAuthorizationService() {
        this(ConversationContext.getBean(DoraAuthQueryService.class), ConversationContext.getBean(DoraRoleRepo.class));
    }

    public FineDoraAuthorizationService(DoraAuthQueryService authQueryService, DoraRoleRepo roleRepo) {
        this.authQueryService = authQueryService;
        this.roleRepo = roleRepo;
    }

    @Override
    public boolean hasPermission(UserAuthority userAuthority, DoraPermissionCode[] permissionCodes,
                                 DoraPermissionStrategy strategy) {
        // Empty input denies rather than grants: a null or empty code array returns false even
        // under AND, where an all-of loop over nothing would otherwise return true.
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())
                || permissionCodes == null || permissionCodes.length == 0) {
            return false;
        }
        if (isSuperAdmin(userAuthority)) {
            return true;
        }
        Set<String> effectivePermissionCodes = listEffectivePermissionCodes(userAuthority.getUserId());
        // Any strategy other than OR, including null, falls to the all-of check. Example:
        // requested {A, B} with effective {A} gives true under OR and false under AND.
        return strategy == DoraPermissionStrategy.OR
                ? hasAnyPermission(permissionCodes, effectivePermissionCodes)
                : hasAllPermissions(permissionCodes, effectivePermissionCodes);
    }

    @Override
    public void checkPermission(UserAuthority userAuthority, DoraPermissionCode permissionCode) {
        // The single code is wrapped in a one-element array; with one code, AND and OR give the
        // same answer.
        if (!hasPermission(userAuthority, new DoraPermissionCode[]{permissionCode}, DoraPermissionStrategy.AND)) {
            throw new DoraForbiddenException("Dora permission denied: " + permissionCode.getCode());
        }
    }

    @Override
    public boolean isSuperAdmin(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            return false;
        }
        // Platform admins count as super admins without any repository lookup.
        if (userAuthority.isAdmin()) {
            return true;
        }
        // Otherwise a user is a super admin only by holding an enabled binding to the stored role
        // whose code is the SUPER_ADMIN user type; if that role is not stored, no one but platform
        // admins qualifies.
        Optional<DoraRoleEntity> superAdminRole = roleRepo.findByCode(
                DoraLicensedUserType.SUPER_ADMIN.getUserType()
        );
        if (!superAdminRole.isPresent()) {
            return false;
        }
        List<DoraPrincipalRoleBindingEntity> bindings = authQueryService.listEnabledRoleBindingsForUser(
                userAuthority.getUserId()
        );
        for (DoraPrincipalRoleBindingEntity binding : bindings) {
            // Null bindings are skipped, and role ids are compared as strings.
            if (binding != null && StringUtils.equals(binding.getRoleId(), superAdminRole.get().getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes from all of the user's enabled roles are gathered into one set, so a code granted by
     * several roles appears once.
     */
    private Set<String> listEffectivePermissionCodes(String userId) {
        List<DoraPrincipalRoleBindingEntity> bindings = authQueryService.listEnabledRoleBindingsForUser(userId);
        // With no bindings the permission query is skipped and an empty set comes back, which
        // makes every non-super-admin check false.
        if (bindings == null || bindings.isEmpty()) {
            return Collections.emptySet();
        }
        List<String> roleIds = bindings.stream()
                .map(DoraPrincipalRoleBindingEntity::getRoleId)
                .collect(Collectors.toList());
        return authQueryService.listEnabledPermissionsByRoleIds(roleIds).stream()
                .map(DoraPermissionEntity::getPermissionCode)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Returns true at the first requested code found in the effective set.
     */
    private boolean hasAnyPermission(DoraPermissionCode[] permissionCodes, Set<String> effectivePermissionCodes) {
        for (DoraPermissionCode permissionCode : permissionCodes) {
            if (effectivePermissionCodes.contains(permissionCode.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false at the first requested code missing from the effective set.
     */
    private boolean hasAllPermissions(DoraPermissionCode[] permissionCodes, Set<String> effectivePermissionCodes) {
        for (DoraPermissionCode permissionCode : permissionCodes) {
            if (!effectivePermissionCodes.contains(permissionCode.getCode())) {
                return false;
            }
        }
        return true;
    }
}
