/*
 * Decides whether a user may act on specific resources under a permission code, either one
 * resource at a time or by filtering a list down to the allowed ids. Super admins, as judged by
 * DoraAuthorizationService, pass every check. For other users only AGENT_USE_READ can be granted,
 * through the resource's reachability effects and base mode, and every other code is denied. The
 * single-resource check turns any thrown error into a denial, and checkScopeAccess turns a denial
 * into a DoraForbiddenException.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.exception.DoraForbiddenException;
import com.solberix.plugin.dora.auth.model.DoraResourceContext;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.solberix.plugin.dora.auth.service.DoraScopeAccessService;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@AutoBind
public class FineDoraScopeAccessService implements DoraScopeAccessService {

    private final DoraAuthorizationService authorizationService;

    public FineDoraScopeAccessService() {
        this(ConversationContext.getBean(DoraAuthorizationService.class));
    }

    public FineDoraScopeAccessService(DoraAuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public boolean hasScopeAccess(UserAuthority userAuthority, DoraPermissionCode permissionCode,
                                  DoraResourceContext resourceContext) {
        // Any Throwable, including one from the authorization service or from a null resource
        // context, is logged at debug level and reported as no access.
        try {
            return hasScopeAccess0(userAuthority, permissionCode, resourceContext);
        } catch (Throwable throwable) {
            FineLoggerFactory.getLogger().debug("scope access get failed with false result for", throwable);
            return false;
        }
    }

    private boolean hasScopeAccess0(UserAuthority userAuthority, DoraPermissionCode permissionCode,
                                    DoraResourceContext resourceContext) {
        if (permissionCode == null) {
            return false;
        }
        // A null user skips the super-admin check and is judged by the resource alone.
        if (userAuthority != null && authorizationService.isSuperAdmin(userAuthority)) {
            return true;
        }
        // Only AGENT_USE_READ has resource-level rules; every other code falls through to false.
        if (DoraPermissionCode.AGENT_USE_READ == permissionCode) {
            return hasAgentUseAccess(resourceContext);
        }
        return false;
    }

    @Override
    public void checkScopeAccess(UserAuthority userAuthority, DoraPermissionCode permissionCode,
                                 DoraResourceContext resourceContext) {
        if (!hasScopeAccess(userAuthority, permissionCode, resourceContext)) {
            throw new DoraForbiddenException("Dora scope access denied: " + permissionCode.getCode());
        }
    }

    @Override
    public Set<String> filterAccessibleResourceIds(UserAuthority userAuthority, DoraPermissionCode permissionCode,
                                                   List<DoraResourceContext> resourceContexts) {
        if (permissionCode == null || resourceContexts == null || resourceContexts.isEmpty()) {
            return Collections.emptySet();
        }
        // The super-admin lookup runs once for the whole list rather than per resource. Unlike
        // hasScopeAccess, errors here are not caught and propagate to the caller.
        boolean superAdmin = userAuthority != null && authorizationService.isSuperAdmin(userAuthority);
        Set<String> accessibleResourceIds = new HashSet<>();
        for (DoraResourceContext resourceContext : resourceContexts) {
            // Null entries are skipped, and because the result is a set, duplicate resource ids
            // collapse into one entry.
            if (resourceContext == null) {
                continue;
            }
            boolean accessible;
            if (superAdmin) {
                accessible = true;
            } else if (DoraPermissionCode.AGENT_USE_READ == permissionCode) {
                accessible = hasAgentUseAccess(resourceContext);
            } else {
                accessible = false;
            }
            if (accessible) {
                accessibleResourceIds.add(resourceContext.getResourceId());
            }
        }
        return accessibleResourceIds;
    }

    private boolean hasAgentUseAccess(DoraResourceContext resourceContext) {
        // DENY is checked before ALLOW, and ALLOW before the base mode. Example: a resource
        // carrying both DENY and ALLOW is refused; one carrying neither is reachable only when its
        // base mode is ALL.
        if (resourceContext.hasReachabilityEffect(DoraAuthEffect.DENY)) {
            return false;
        }
        if (resourceContext.hasReachabilityEffect(DoraAuthEffect.ALLOW)) {
            return true;
        }
        return resourceContext.getReachabilityBaseMode() == DoraAgentReachabilityBaseMode.ALL;
    }
}
