/*
 * Hooks DoraPermissionInterceptor into the platform's request pre-handling for requests whose path
 * starts with /dora/, /ai/ or /external/api/. accept works out the request path and tests the
 * prefixes, and for accepted requests preHandle returns the interceptor's boolean unchanged.
 */
package com.solberix.plugin.dora.auth.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoraAuthRequestPreHandleProvider extends AbstractRequestPreHandleProvider {

    /**
     * Matching is by prefix including the trailing slash, so "/dora" alone or "/doraX" does not
     * match.
     */
    private static final List<String> VALID_PATHS = Arrays.asList("/dora/", "/ai/", "/external/api/");

    private final DoraPermissionInterceptor permissionInterceptor;

    public DoraAuthRequestPreHandleProvider() {
        this.permissionInterceptor = ConversationContext.getBean(DoraPermissionInterceptor.class);
    }

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        String requestPath = resolveRequestPath(httpServletRequest);
        return requestPath != null && VALID_PATHS.stream().anyMatch(requestPath::startsWith);
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        return permissionInterceptor.preHandle(httpServletRequest, httpServletResponse);
    }

    /**
     * Prefers path info, then the servlet path, then the full URI. The URI includes any context
     * path, so with a non-root context this last fallback will not start with a listed prefix.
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
