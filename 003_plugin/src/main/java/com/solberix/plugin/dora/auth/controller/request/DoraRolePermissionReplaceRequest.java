/*
 * Pairs a role id with a list of permission ids, all plain strings with no validation here.
 */
package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraRolePermissionReplaceRequest {
    private String roleId;
    /**
     * Null unless set, since no default list is given.
     */
    private List<String> permissionIds;
}
