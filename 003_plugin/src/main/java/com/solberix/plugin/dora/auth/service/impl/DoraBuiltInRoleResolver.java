/*
 * Maps the role-backed entries of DoraLicensedUserType to role IDs. Each entry's user-type string
 * is used as a role code, and the role repository is asked for enabled roles with those codes.
 * Three variants share this path: all role-backed types, the same set without SUPER_ADMIN, and an
 * ID-to-code map. Each call queries the repository again; nothing is cached.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.repository.DoraRoleRepo;
import com.fr.stable.db.entity.BaseEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 内置角色解析器：从持久化层解析当前内置角色和托管角色 ID。
 */
@AutoBind
public class DoraBuiltInRoleResolver {

    private final DoraRoleRepo roleRepo;

    public DoraBuiltInRoleResolver() {
        this(ConversationContext.getBean(DoraRoleRepo.class));
    }

    public DoraBuiltInRoleResolver(DoraRoleRepo roleRepo) {
        this.roleRepo = roleRepo;
    }

    /**
     * Result order follows what the repository returns. A code with no enabled role adds no ID.
     */
    public List<String> resolveBuiltInRoleIds() {
        List<String> builtInRoleCodes = Arrays.stream(DoraLicensedUserType.values())
                .filter(DoraLicensedUserType::isRoleBacked)
                .map(DoraLicensedUserType::getUserType)
                .collect(Collectors.toList());
        return roleRepo.findEnabledByCodes(builtInRoleCodes).stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
    }

    /**
     * Same lookup as resolveBuiltInRoleIds, but SUPER_ADMIN is dropped before querying, so that
     * role's ID never appears even when it is enabled.
     */
    public List<String> resolveManagedUserTypeRoleIds() {
        List<String> managedRoleCodes = Arrays.stream(DoraLicensedUserType.values())
                .filter(DoraLicensedUserType::isRoleBacked)
                .filter(userType -> userType != DoraLicensedUserType.SUPER_ADMIN)
                .map(DoraLicensedUserType::getUserType)
                .collect(Collectors.toList());
        return roleRepo.findEnabledByCodes(managedRoleCodes).stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
    }

    public Map<String, String> resolveLicensedRoleIdCodeMap() {
        List<String> licensedRoleCodes = Arrays.stream(DoraLicensedUserType.values())
                .filter(DoraLicensedUserType::isRoleBacked)
                .map(DoraLicensedUserType::getUserType)
                .collect(Collectors.toList());
        // If two entities share an ID, the merge function keeps the first one's code instead of
        // letting toMap throw IllegalStateException.
        return roleRepo.findEnabledByCodes(licensedRoleCodes).stream()
                .collect(Collectors.toMap(BaseEntity::getId, DoraRoleEntity::getRoleCode, (left, right) -> left));
    }
}
