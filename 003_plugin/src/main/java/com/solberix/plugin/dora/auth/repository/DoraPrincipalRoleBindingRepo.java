/*
 * Declares storage for bindings between a principal, given as a type plus an id, and roles. Apart
 * from save and the deletes, every read returns only enabled bindings, queried by one principal,
 * by several principals of one type, or by role ids.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;

import java.util.List;

public interface DoraPrincipalRoleBindingRepo {

    void save(DoraPrincipalRoleBindingEntity entity);

    List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipal(DoraPrincipalType principalType, String principalId);

    List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipals(DoraPrincipalType principalType, List<String> principalIds);

    List<DoraPrincipalRoleBindingEntity> listEnabledByRoleIds(List<String> roleIds);

    List<DoraPrincipalRoleBindingEntity> listEnabledByPrincipalTypeAndRoleIds(DoraPrincipalType principalType,
                                                                              List<String> roleIds);

    /**
     * Returns only the principal ids rather than whole bindings, for callers that need to know who
     * holds the given roles.
     */
    List<String> listEnabledPrincipalIdsByPrincipalTypeAndRoleIds(DoraPrincipalType principalType,
                                                                  List<String> roleIds);

    /**
     * DoraUserDeleteEventListener calls this with type USER and the deleted user's id.
     */
    void deleteByPrincipal(DoraPrincipalType principalType, String principalId);

    void deleteByRoleId(String roleId);

    /**
     * Removes just the named roles from one principal and leaves its other bindings in place.
     */
    void deleteByPrincipalAndRoleIds(DoraPrincipalType principalType,
                                     String principalId,
                                     List<String> roleIds);
}
