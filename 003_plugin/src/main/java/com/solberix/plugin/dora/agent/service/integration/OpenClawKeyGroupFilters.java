/*
 * Narrows a list of API permission definitions for a user. Super admins keep every definition,
 * while others keep only those whose key group is READ. Both filters return a new list and leave
 * the input list unchanged.
 */
package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.key.OpenClawApiPermissionDefinition;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyGroup;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OpenClawKeyGroupFilters {



    public static List<OpenClawApiPermissionDefinition> filterApiPermissionByUser(UserAuthority userAuthority,
                                                                                  List<OpenClawApiPermissionDefinition> permissions,
                                                                                  DoraAuthorizationService authorizationService) {
        // Example: given three definitions of which one is in READ, an admin gets all three and
        // anyone else gets one.
        boolean adminUser = authorizationService.isSuperAdmin(userAuthority);
        return adminUser
                ? WRITER.filter(permissions)
                : READER.filter(permissions);
    }

    /**
     * Keeps the input order and drops every definition whose key group is not the READ constant.
     */
    private static final OpenClawKeyGroupFilter READER = (permissions) -> new ArrayList<>(permissions).stream().filter(openClawApiPermissionDefinition
            -> OpenClawKeyGroup.READ ==
            openClawApiPermissionDefinition.getKeyGroup()).collect(Collectors.toList());
    private static final OpenClawKeyGroupFilter WRITER = (permissions) -> new ArrayList<>(permissions);

    /**
     * The private function shape that READER and WRITER share.
     */
    private interface OpenClawKeyGroupFilter {
        List<OpenClawApiPermissionDefinition> filter(List<OpenClawApiPermissionDefinition> permissions);
    }

}
