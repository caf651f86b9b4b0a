/*
 * Implements the check provider contract by handing a principal's authority, plus the permission
 * codes and strategy from the route's permission metadata, to an authorization service and
 * returning its verdict. It accepts any non-null principal and reports a fixed order value of 100.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.service.DoraAuthCheckProvider;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;

import javax.servlet.http.HttpServletRequest;

/**
 * 默认权限校验提供器：当前仅执行统一权限判定。
 */
@AutoBind
public class DefaultDoraAuthCheckProvider implements DoraAuthCheckProvider {

    private final DoraAuthorizationService authorizationService;

    /**
     * The no-arg constructor fetches the authorization service from ConversationContext; the other
     * constructor takes it directly.
     */
    public DefaultDoraAuthCheckProvider() {
        this(ConversationContext.getBean(DoraAuthorizationService.class));
    }

    public DefaultDoraAuthCheckProvider(DoraAuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Override
    public int getOrder() {
        return 100;
    }

    @Override
    public boolean supports(DoraRequestPrincipal principal) {
        return principal != null;
    }

    @Override
    public boolean allow(DoraRequestPrincipal principal, DoraPermissionMetadata metadata, HttpServletRequest request) {
        // The request argument is never read. Principal and metadata are dereferenced without null
        // checks, so both must be non-null here; supports returns false for a null principal.
        return authorizationService.hasPermission(
                principal.getUserAuthority(),
                metadata.getPermissionCodes(),
                metadata.getStrategy()
        );
    }
}
