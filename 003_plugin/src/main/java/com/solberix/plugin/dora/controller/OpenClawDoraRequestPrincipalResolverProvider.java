/*
 * Authenticates requests that fall under the OPENCLAW auth source and turns them into a
 * DoraRequestPrincipal. resolve first checks that the OpenClaw function point is supported. It
 * then maps the HTTP method and request path to a permission code through
 * OpenClawApiPermissionRegistry and authenticates the Authorization header against that code. The
 * principal carries the user authority, user id, admin flag and request locale. An unregistered
 * route throws OpenClawForbiddenException, and an authority without a user id yields null.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawIntegrationAuthService;
import com.solberix.plugin.dora.agent.service.integration.exception.OpenClawForbiddenException;
import com.solberix.plugin.dora.agent.service.integration.impl.OpenClawApiPermissionRegistry;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.service.DoraRequestPrincipalResolverProvider;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * OpenClaw/Dora authentication entry.
 */
@AutoBind
public class OpenClawDoraRequestPrincipalResolverProvider implements DoraRequestPrincipalResolverProvider {
    private final OpenClawIntegrationAuthService authService;
    private final OpenClawApiPermissionRegistry permissionRegistry;

    /**
     * The no-argument constructor looks both services up from ConversationContext. The
     * two-argument constructor lets callers supply them directly.
     */
    public OpenClawDoraRequestPrincipalResolverProvider() {
        this(
                ConversationContext.getBean(OpenClawIntegrationAuthService.class),
                ConversationContext.getBean(OpenClawApiPermissionRegistry.class)
        );
    }

    public OpenClawDoraRequestPrincipalResolverProvider(
            OpenClawIntegrationAuthService authService,
            OpenClawApiPermissionRegistry permissionRegistry
    ) {
        this.authService = authService;
        this.permissionRegistry = permissionRegistry;
    }

    @Override
    public DoraAuthSource getAuthSource() {
        return DoraAuthSource.OPENCLAW;
    }

    @Override
    public DoraRequestPrincipal resolve(HttpServletRequest request, DoraPermissionMetadata metadata) {
        // The function-point check runs first, so an unsupported system fails before any route
        // lookup or header check.
        DoraFunctionPoint.SYSTEM_OPENCLAW.checkSupport();
        String permissionCode = permissionRegistry.resolvePermissionCode(request.getMethod(), resolveRequestPath(request));
        if (permissionCode == null) {
            throw new OpenClawForbiddenException("OpenClaw permission not registered");
        }

        // authenticate gets the raw Authorization header together with the code resolved for this
        // route, so a credential is checked against the specific endpoint being called.
        OpenClawAuthInfoDTO authInfo = authService.authenticate(request.getHeader("Authorization"), permissionCode);
        UserAuthority userAuthority = authInfo.getUserAuthority();
        // A null authority, a null user id or an empty user id all yield null instead of a
        // principal.
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().isEmpty()) {
            return null;
        }
        boolean admin = UserAuthorityUtil.isAdmin(userAuthority);
        // When the request reports no locale, the principal uses Locale.CHINA.
        Locale locale = request.getLocale() != null ? request.getLocale() : Locale.CHINA;
        return new DoraRequestPrincipal(userAuthority, userAuthority.getUserId(), admin, locale);
    }

    /**
     * Tries pathInfo first, then the servlet path, then the full request URI. Under a prefix
     * servlet mapping, pathInfo is the part of the path after the servlet prefix, and that is the
     * part the registry is matched against.
     */
    private String resolveRequestPath(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            return pathInfo;
        }
        String servletPath = request.getServletPath();
        if (servletPath != null) {
            return servletPath;
        }
        return request.getRequestURI();
    }
}
