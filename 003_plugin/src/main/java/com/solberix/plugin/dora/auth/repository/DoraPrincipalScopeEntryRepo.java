/*
 * Declares storage for scope entries kept per principal, optionally narrowed by a resource type
 * string. Reads and deletes both come in two matching sizes: a whole principal, or a principal
 * plus one resource type.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;

import java.util.List;

public interface DoraPrincipalScopeEntryRepo {

    void save(DoraPrincipalScopeEntryEntity entity);

    List<DoraPrincipalScopeEntryEntity> listByPrincipal(DoraPrincipalType principalType, String principalId);

    List<DoraPrincipalScopeEntryEntity> listByPrincipalAndResourceType(DoraPrincipalType principalType,
                                                                       String principalId,
                                                                       String resourceType);

    void deleteByPrincipalAndResourceType(DoraPrincipalType principalType,
                                          String principalId,
                                          String resourceType);

    /**
     * DoraUserDeleteEventListener calls this with type USER, right after it deletes that user's
     * role bindings.
     */
    void deleteByPrincipal(DoraPrincipalType principalType, String principalId);
}
