/*
 * Declares knowledge-space operations that act for a caller's UserAuthority: scoped listing,
 * create, update, delete, a permission check against a DoraPermissionCode, a single readable fetch
 * and a merged list of available spaces. FineKnowledgeHubManagedService implements it in this
 * document.
 */
package com.solberix.plugin.dora.agent.service.knowledge.hub;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.KnowledgeBaseBean;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;

import java.util.List;

public interface KnowledgeHubManagedService {
    List<KnowledgeBaseBean> queryKnowledgeSpacesByScope(String scope, UserAuthority userAuthority);

    String createManagedKnowledgeSpace(KnowledgeBaseBean bean, UserAuthority userAuthority);

    void updateManagedKnowledgeSpace(KnowledgeBaseBean bean, UserAuthority userAuthority);

    void deleteManagedKnowledgeSpace(String id, UserAuthority userAuthority);

    void checkManagedKnowledgeSpacePermission(String id,
                                              String scope,
                                              DoraPermissionCode permissionCode,
                                              UserAuthority userAuthority);

    KnowledgeBaseBean getReadableManagedKnowledgeSpace(String id, UserAuthority userAuthority);

    List<KnowledgeBaseBean> queryAvailableKnowledgeSpaces(UserAuthority userAuthority);
}
