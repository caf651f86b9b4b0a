/*
 * Derives each user's licensed user type from role bindings. Bindings are first reduced to
 * distinct role codes per user ID. Each user's code set must then hold exactly one code, which is
 * parsed back into a DoraLicensedUserType type string. The class keeps no state; the caller
 * supplies the role-ID-to-code map, and any role ID missing from that map is ignored.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.enums.DoraLicensedUserType;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 授权用户类型解析器：负责从角色绑定关系推导当前生效的授权用户类型。
 */
@AutoBind
public class DoraLicensedUserTypeResolver {

    public Map<String, String> resolveEffectiveUserTypesByUserId(List<String> userIds,
                                                                 List<DoraPrincipalRoleBindingEntity> bindings,
                                                                 Map<String, String> roleIdCodeMap) {
        Map<String, List<String>> roleCodesByUserId = groupRoleCodesByUserId(bindings, roleIdCodeMap);
        Map<String, String> result = new HashMap<>();
        // A null or empty userIds means every user that has mapped bindings. Otherwise only the
        // listed users are returned, and listed users without codes are left out rather than
        // mapped to UNASSIGNED. Any user with two codes makes the whole call throw.
        if (userIds == null || userIds.isEmpty()) {
            roleCodesByUserId.forEach((userId, roleCodes) -> result.put(userId, resolveSingleBoundUserType(userId, roleCodes)));
            return result;
        }
        for (String userId : userIds) {
            List<String> roleCodes = roleCodesByUserId.getOrDefault(userId, Collections.emptyList());
            if (!roleCodes.isEmpty()) {
                result.put(userId, resolveSingleBoundUserType(userId, roleCodes));
            }
        }
        return result;
    }

    public Map<String, List<String>> groupRoleCodesByUserId(List<DoraPrincipalRoleBindingEntity> bindings,
                                                            Map<String, String> roleIdCodeMap) {
        if (bindings == null || bindings.isEmpty() || roleIdCodeMap == null || roleIdCodeMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // Sets collapse duplicate bindings to the same role, so a user bound twice to one role
        // still yields one code and is not reported as having several types.
        Map<String, Set<String>> roleCodeSetByUserId = new HashMap<>();
        for (DoraPrincipalRoleBindingEntity binding : bindings) {
            // Null entries and non-USER principals are skipped, as are bindings whose role ID is
            // not in the map or whose principal ID is empty.
            if (binding == null || binding.getPrincipalType() != DoraPrincipalType.USER) {
                continue;
            }
            String roleCode = roleIdCodeMap.get(binding.getRoleId());
            if (roleCode == null || StringUtils.isEmpty(binding.getPrincipalId())) {
                continue;
            }
            roleCodeSetByUserId.computeIfAbsent(binding.getPrincipalId(), key -> new HashSet<>()).add(roleCode);
        }
        return roleCodeSetByUserId.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> new ArrayList<>(entry.getValue())
                ));
    }

    /**
     * Null or empty codes give UNASSIGNED's type string. More than one code throws
     * IllegalStateException naming the user. A single code is run through
     * DoraLicensedUserType.parser, and that type's string is returned.
     */
    public String resolveSingleBoundUserType(String userId, List<String> roleCodes) {
        if (roleCodes == null || roleCodes.isEmpty()) {
            return DoraLicensedUserType.UNASSIGNED.getUserType();
        }
        if (roleCodes.size() > 1) {
            throw new IllegalStateException("Multiple licensed user types detected for user: " + userId);
        }
        return DoraLicensedUserType.parser(roleCodes.get(0)).getUserType();
    }
}
