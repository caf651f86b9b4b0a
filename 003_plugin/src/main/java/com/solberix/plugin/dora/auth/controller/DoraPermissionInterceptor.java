/*
 * Decides for each request whether it may continue. It looks up route metadata from the HTTP
 * method and path, optionally prechecks the platform login token, and resolves a principal through
 * the resolver registered for the route's auth source. It then asks the first auth-check provider,
 * by order, that supports that principal. The principal sits in the static
 * DoraRequestSecurityContext while checks run and is cleared on every denial path. Denials are
 * signalled only through the status code: 401 for a missing principal or an unexpected error, 403
 * for a refusal. A failed login precheck is left to the platform's own handling.
 */
package com.solberix.plugin.dora.auth.controller;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.exception.DoraForbiddenException;
import com.solberix.plugin.dora.auth.exception.DoraUnauthorizedException;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.model.DoraRequestSecurityContext;
import com.solberix.plugin.dora.auth.service.DoraAuthCheckProvider;
import com.solberix.plugin.dora.auth.service.DoraPermissionRouteResolver;
import com.solberix.plugin.dora.auth.service.DoraRequestPrincipalResolverProvider;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.interceptor.handler.redirect.RequestInterceptorActionFactory;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@AutoBind
public class DoraPermissionInterceptor {

    private final DoraPermissionRouteResolver permissionRouteResolver;

    /**
     * One resolver per auth source; when several providers report the same source, the last one in
     * the input list replaces the others.
     */
    private final Map<DoraAuthSource, DoraRequestPrincipalResolverProvider> principalResolverProviders;

    /**
     * Kept sorted by ascending getOrder, because only the first provider that supports a principal
     * gets to decide.
     */
    private final List<DoraAuthCheckProvider> authCheckProviders;

    /**
     * Pulls all collaborators from ConversationContext, then delegates to the main constructor.
     */
    public DoraPermissionInterceptor() {
        this(ConversationContext.getBean(DoraPermissionRouteResolver.class),
                ConversationContext.getBeans(DoraRequestPrincipalResolverProvider.class),
                sortProviders(ConversationContext.getBeans(DoraAuthCheckProvider.class)));
    }

    /**
     * Both lists are copied into new structures, so later changes to the caller's lists do not
     * affect this interceptor; a null list fails here with a NullPointerException.
     */
    public DoraPermissionInterceptor(DoraPermissionRouteResolver permissionRouteResolver,
            List<DoraRequestPrincipalResolverProvider> principalResolverProviders,
            List<DoraAuthCheckProvider> authCheckProviders) {
        this.permissionRouteResolver = permissionRouteResolver;
        this.principalResolverProviders = buildPrincipalResolverMap(principalResolverProviders);
        this.authCheckProviders = sortProviders(authCheckProviders);
    }

    /**
     * Returns true to let the request proceed; false means the response status or login handling
     * has already been dealt with here.
     */
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response) {
        // Cleared first so that no principal from an earlier use of the context is visible,
        // including on the early-return paths below.
        DoraRequestSecurityContext.clear();

        String requestPath = resolveRequestPath(request);
        DoraPermissionMetadata metadata = permissionRouteResolver.resolve(request.getMethod(), requestPath);
        // No metadata, or metadata that does not require a check, means the route is open and
        // proceeds with no principal set.
        if (metadata == null || !metadata.isRequired()) {
            return true;
        }

        // On a failed precheck the platform action has already handled the response, so no status
        // is written here.
        if (metadata.isLoginCheckAndRedirectFirst()
                && !checkLoginAndRedirect(request, response, metadata.getTokenResource())) {
            return false;
        }

        DoraRequestPrincipal principal = resolvePrincipal(request, metadata);
        // A null covers three cases: no resolver found, the resolver threw, or the resolver
        // returned null.
        if (principal == null) {
            writeUnauthorized(response);
            return false;
        }

        // Set before the providers run so they can read it; on success it stays set for the
        // request handler.
        DoraRequestSecurityContext.set(principal);
        try {
            if (!allowByProviders(principal, metadata, request)) {
                // Turning a plain false into an exception sends it to the same 403 branch as a
                // provider that throws DoraForbiddenException itself.
                throw new DoraForbiddenException("Dora permission denied");
            }
            return true;
        } catch (DoraUnauthorizedException e) {
            DoraRequestSecurityContext.clear();
            writeUnauthorized(response);
            return false;
        } catch (DoraForbiddenException e) {
            DoraRequestSecurityContext.clear();
            writeForbidden(response);
            return false;
        } catch (Exception e) {
            DoraRequestSecurityContext.clear();
            FineLoggerFactory.getLogger().error("dora permission preHandle failed", e);
            writeUnauthorized(response);
            return false;
        }
    }

    /**
     * Only the first supporting provider decides, and later ones are never consulted. If no
     * provider supports the principal, access is denied. Example: with providers of order 5 (not
     * supporting) and 10 (supporting), order 5 is skipped and order 10's answer is returned.
     */
    private boolean allowByProviders(DoraRequestPrincipal principal, DoraPermissionMetadata metadata,
            HttpServletRequest request) {
        for (DoraAuthCheckProvider authCheckProvider : authCheckProviders) {
            if (authCheckProvider.supports(principal)) {
                return authCheckProvider.allow(principal, metadata, request);
            }
        }
        return false;
    }

    /**
     * Reading the user name serves only as a validity test; the value is ignored and any exception
     * counts as not logged in. HEADER reads the token from the request, while any other value,
     * null included, reads it from the cookie.
     */
    private boolean checkLoginAndRedirect(HttpServletRequest request, HttpServletResponse response, TokenResource resource) {
        try {
            if (TokenResource.HEADER == resource) {
                DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class)
                        .getUserNameFromRequest(request);
            } else {
                DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class)
                        .getUserNameFromRequestCookie(request);
            }
            return true;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("dora login precheck failed, path={}, tokenResource={}",
                    resolveRequestPath(request), resource, e);
            try {
                // The platform's request action writes the login-invalid response; if that itself
                // fails, the failure is only logged and the request is still rejected.
                RequestInterceptorActionFactory.getRequestInterceptorAction(request)
                        .dealLoginInvalidStatus(request, response, e);
            } catch (Exception exception) {
                FineLoggerFactory.getLogger().warn("dora login invalid status handling redirect failed, path={}, tokenResource={}",
                        resolveRequestPath(request), resource, exception);
            }
            return false;
        }
    }

    /**
     * Looks up the resolver for the route's auth source and falls back to WEB when none is
     * registered. A null source also falls back, since EnumMap.get(null) returns null.
     */
    private DoraRequestPrincipal resolvePrincipal(HttpServletRequest request, DoraPermissionMetadata metadata) {
        DoraAuthSource authSource = metadata.getAuthSource();
        DoraRequestPrincipalResolverProvider resolverProvider = principalResolverProviders.get(authSource);
        if (resolverProvider == null) {
            resolverProvider = principalResolverProviders.get(DoraAuthSource.WEB);
        }

        if (resolverProvider != null) {
            try {
                return resolverProvider.resolve(request, metadata);
            } catch (Throwable throwable) {
                FineLoggerFactory.getLogger().error(throwable, "dora request principal failed, authSource={}", authSource);
            }
        } else {
            FineLoggerFactory.getLogger().error("dora request principal resolver missing, authSource={}", authSource);
        }
        return null;
    }

    private void writeUnauthorized(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private void writeForbidden(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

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

    /**
     * Returns a new list and leaves the input untouched; List.sort is stable, so providers with
     * equal order keep their original list order.
     */
    private static List<DoraAuthCheckProvider> sortProviders(List<DoraAuthCheckProvider> providers) {
        List<DoraAuthCheckProvider> sortedProviders = new ArrayList<>(providers);
        sortedProviders.sort(Comparator.comparingInt(DoraAuthCheckProvider::getOrder));
        return sortedProviders;
    }

    /**
     * A provider whose getAuthSource returns null makes EnumMap.put throw a NullPointerException
     * during construction.
     */
    private static Map<DoraAuthSource, DoraRequestPrincipalResolverProvider> buildPrincipalResolverMap(
            List<DoraRequestPrincipalResolverProvider> providers) {
        Map<DoraAuthSource, DoraRequestPrincipalResolverProvider> resolverMap = new EnumMap<>(DoraAuthSource.class);
        for (DoraRequestPrincipalResolverProvider provider : providers) {
            resolverMap.put(provider.getAuthSource(), provider);
        }
        return resolverMap;
    }
}
