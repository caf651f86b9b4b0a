/*
 * Resource-level access for one permission code: hasScopeAccess answers for a single resource
 * context, checkScopeAccess is the void form of that test, and filterAccessibleResourceIds narrows
 * many contexts to the set of accessible resource ids.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.model.DoraResourceContext;

import java.util.List;
import java.util.Set;

public interface DoraScopeAccessService {
    boolean hasScopeAccess(UserAuthority userAuthority, DoraPermissionCode permissionCode, DoraResourceContext resourceContext);

    void checkScopeAccess(UserAuthority userAuthority, DoraPermissionCode permissionCode, DoraResourceContext resourceContext);

    Set<String> filterAccessibleResourceIds(UserAuthority userAuthority, DoraPermissionCode permissionCode, List<DoraResourceContext> resourceContexts);
}
