/*
 * Intercepts servlet requests whose path info starts with /external/api/openclaw and authenticates
 * them before they reach the handlers. preHandle asks the permission registry for the permission
 * code bound to the HTTP method and path. It then has the auth service check the Authorization
 * header against that code and, on success, stores the auth info in OpenClawSecurityContext for
 * the current thread. An OpenClawForbiddenException answers 403 and any other exception answers
 * 401; both clear the context and return false, so the request goes no further.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAuthInfoDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawIntegrationAuthService;
import com.solberix.plugin.dora.agent.service.integration.exception.OpenClawForbiddenException;
import com.solberix.plugin.dora.agent.service.integration.impl.OpenClawApiPermissionRegistry;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenClawRequestPreHandleProvider extends AbstractRequestPreHandleProvider {

    private static final String OPENCLAW_PATH_PREFIX = "/external/api/openclaw";

    private final OpenClawIntegrationAuthService authService =
            ConversationContext.getBean(OpenClawIntegrationAuthService.class);
    private final OpenClawApiPermissionRegistry permissionRegistry =
            ConversationContext.getBean(OpenClawApiPermissionRegistry.class);

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        String pathInfo = httpServletRequest.getPathInfo();
        // This is a plain prefix test on the path info, so a path such as /external/api/openclawx
        // is accepted as well.
        return pathInfo != null && pathInfo.startsWith(OPENCLAW_PATH_PREFIX);
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest,
                             HttpServletResponse httpServletResponse) {
        try {
            // Clearing first means no identity left on this thread by an earlier request is
            // visible while this one is checked.
            OpenClawSecurityContext.clear();
            String permissionCode = permissionRegistry.resolvePermissionCode(
                    httpServletRequest.getMethod(), httpServletRequest.getPathInfo());
            // An endpoint with no registered permission code is refused as forbidden before the
            // header is even read.
            if (permissionCode == null) {
                throw new OpenClawForbiddenException("OpenClaw permission not registered");
            }

            OpenClawAuthInfoDTO authInfo = authService.authenticate(
                    httpServletRequest.getHeader("Authorization"), permissionCode);
            OpenClawSecurityContext.set(authInfo);
            return true;
        } catch (OpenClawForbiddenException e) {
            OpenClawSecurityContext.clear();
            // Only OpenClawForbiddenException maps to 403; it is caught before the general
            // Exception clause.
            httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return false;
        } catch (Exception e) {
            OpenClawSecurityContext.clear();
            httpServletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
    }
}
