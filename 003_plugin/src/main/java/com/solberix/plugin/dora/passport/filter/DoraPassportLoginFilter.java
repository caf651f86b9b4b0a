/*
 * Routes selected platform requests through SSO sign-in before they reach the rest of the filter
 * chain. isNeedFilter decides which requests are handled, using resolveRequestPath and, as a
 * fallback, defaultFilterOrNot with its template checks. doFilter then either redirects an
 * anonymous user to the SSO sign-in page, or completes login when the SSO server returns with a
 * ticket parameter. Known login failures render an error page, and other failures redirect to the
 * query-stripped URL. Requests from a user who is already logged in pass through, except the
 * platform login page, which is redirected.
 */
package com.solberix.plugin.dora.passport.filter;

import com.solberix.plugin.dora.passport.model.DoraPassportLoginRequest;
import com.solberix.plugin.dora.passport.service.login.DoraPassportLoginService;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportIdentityMappingException;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportUserDisabledException;
import com.solberix.plugin.dora.passport.service.login.exception.DoraPassportUserProvisioningException;
import com.solberix.plugin.dora.passport.support.DoraPassportRequestUrlSupport;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceProvider;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceResolver;
import com.fr.data.NetworkHelper;
import com.fr.decision.fun.impl.AbstractEmbedRequestFilterProvider;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.login.DecisionLoginServiceProvider;
import com.fr.decision.webservice.bean.template.TemplateAuthConfigBean;
import com.fr.decision.webservice.exception.login.UserLoginException;
import com.fr.decision.webservice.impl.template.DigitalSignTemplateAuthType;
import com.fr.decision.webservice.impl.template.TemplateAuthType;
import com.fr.decision.webservice.interceptor.handler.ReportTemplateRequestChecker;
import com.fr.decision.webservice.v10.template.TemplateService;
import com.fr.general.ComparatorUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.CodeUtils;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoraPassportLoginFilter extends AbstractEmbedRequestFilterProvider {
    /**
     * Path prefixes that force filtering; they are checked after INVALID_PATHS, so a path matching
     * both lists is not filtered.
     */
    private static final List<String> VALID_PATHS = Arrays.asList("/dora/", "/ai/");
    /**
     * Path prefixes that are never filtered, such as "/dora/explore/x" or "/ai/mcp", even though
     * they also match a prefix in VALID_PATHS.
     */
    private static final List<String> INVALID_PATHS = Arrays.asList("/dora/explore", "/external/api/", "/ai/mcp", "/dora/cas/logout");

    /**
     * Decides by prefix match on the resolved path, for example "/dora/home" yields true; paths
     * matching neither list defer to defaultFilterOrNot.
     */
    private boolean isNeedFilter(HttpServletRequest req) {
        String requestPath = resolveRequestPath(req);
        // Excluded paths take precedence over the included path prefixes
        if (requestPath != null && INVALID_PATHS.stream().anyMatch(requestPath::startsWith)) {
            return false;
        }
        if (requestPath != null && VALID_PATHS.stream().anyMatch(requestPath::startsWith)) {
            return true;
        }
        return defaultFilterOrNot(req);
    }

    /**
     * Requests that isNeedFilter rejects go straight down the chain, and everything else takes
     * either the anonymous branch or the logged-in branch.
     */
    public void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain filterChain) throws ServletException, IOException {
        if (!isNeedFilter(req)) {
            filterChain.doFilter(req, res);
            return;
        }

        // Resolved before the login check because both the redirect and the error page need the
        // SSO base URL and app name from this provider.
        DoraPassportWorkspaceProvider workspaceProvider = DoraPassportWorkspaceResolver.resolve(req);
        if (!((DecisionLoginServiceProvider) DecisionServiceManager.getInstance().getService(DecisionLoginServiceProvider.class)).isLogged(req)) {
            // Computed outside the try block so that both catch blocks can build their recovery
            // URL from it.
            String originalURL = DoraPassportRequestUrlSupport.getPlatformLoginUrl(WebUtils.getOriginalURL(req));
            try {
                String ticket = WebUtils.getHTTPRequestParameter(req, "ticket");

                final String ssoUrl = workspaceProvider.getSsoUrl();
                // A ticket means the SSO server redirected back; otherwise send the user to the SSO sign-in page
                if (StringUtils.isNotEmpty(ticket)) {
                    DoraPassportLoginRequest requestBean = new DoraPassportLoginRequest();
                    requestBean.setOrigin(originalURL);
                    requestBean.setTicket(ticket);
                    // Any failure here skips the redirect below and lands in one of the catch
                    // blocks.
                    DoraPassportLoginService.getInstance().login(req, res, requestBean);

                    // Template URLs keep their parameters, re-encoded by getUrlParaEncode; for
                    // other URLs the sid and ticket parameters are stripped before redirecting.
                    if (originalURL.contains("viewlet") || originalURL.contains("reportlet")) {
                        originalURL = DoraPassportRequestUrlSupport.getUrlParaEncode(originalURL);
                    } else {
                        originalURL = DoraPassportRequestUrlSupport.removeParam(originalURL, new String[]{"sid", "ticket"});
                    }

                    res.sendRedirect(originalURL);
                } else {
                    // The app name is concatenated into the pattern, leaving two %s slots for the
                    // SSO base URL and the URI-component-encoded return URL.
                    final String loginUrl = "%s/login/signin?app=" + workspaceProvider.getCasAppName() + "&referrer=%s";
                    final String ssoLoginUrl = String.format(loginUrl, ssoUrl, CodeUtils.encodeURIComponent(originalURL));
                    res.sendRedirect(ssoLoginUrl);
                }
            } catch (UserLoginException | DoraPassportIdentityMappingException | DoraPassportUserProvisioningException | DoraPassportUserDisabledException e) {
                String message = e.getMessage();

                final String ssoUrl = workspaceProvider.getSsoUrl();
                String recUrl = originalURL.contains("?") ? StableUtils.splitString(originalURL, "?")[0] : originalURL;

                Map<String, String> paraMap = new HashMap<String, String>();
                paraMap.put("sso_url", ssoUrl);
                paraMap.put("sso_app_name", workspaceProvider.getCasAppName());

                paraMap.put("origin_url", URLEncoder.encode(recUrl, "UTF-8"));
                paraMap.put("error_message", message);
                FineLoggerFactory.getLogger().warn("dora passport login failed", e);
                WebUtils.writeOutTemplate("com/solberix/plugin/dora/passport/web/UserLoginError.html", res, paraMap);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("dora passport login failed", e);
                try {
                    res.sendRedirect(originalURL.contains("?") ? StableUtils.splitString(originalURL, "?")[0] : originalURL);
                } catch (Exception ex) {
                    FineLoggerFactory.getLogger().error("dora passport relogin redirect failed", ex);
                }
            }
        } else {
            try {
                String requestUrl = WebUtils.getOriginalURL(req);
                // A logged-in user who reaches the platform login page is redirected to the URL
                // that getPlatformLoginUrl derives from it, rather than seeing the form.
                if (requestUrl.contains("/decision/login")) {
                    res.sendRedirect(DoraPassportRequestUrlSupport.getPlatformLoginUrl(requestUrl));
                    return;
                }

                filterChain.doFilter(req, res);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("dora passport request after login failed", e);
                // Rethrown after logging so that the container still sees the failure from
                // downstream filters.
                throw e;
            }
        }
    }

    /**
     * Returns true only when the checker reports that the named template needs authentication and
     * the configured auth type is not digital signature; if reading the config throws, it falls
     * back to the checker's result.
     */
    private static boolean isTemplateNeedAuthCheck(HttpServletRequest req, String paraName) {
        boolean isNeedAuth = ReportTemplateRequestChecker.KEY.detectTemplateNeedAuthenticate(req, req.getParameter(paraName));
        if (isNeedAuth) {
            try {
                TemplateAuthConfigBean configBean = TemplateService.getInstance().getTemplateAuthConfig();
                boolean isDigitalAuth = ComparatorUtils.equals(TemplateAuthType.parse(configBean.getTempAuthType()), DigitalSignTemplateAuthType.TYPE);
                if (!isDigitalAuth) {
                    return isNeedAuth;
                } else {
                    return false;
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("dora passport template auth check failed", e);
                return isNeedAuth;
            }
        }
        return isNeedAuth;
    }

    /**
     * Fallback for paths outside both lists: mobile devices are never filtered, the platform entry
     * and login URLs always are, and template views are filtered only when isTemplateNeedAuthCheck
     * agrees.
     */
    private boolean defaultFilterOrNot(HttpServletRequest req) {
        String url = req.getRequestURI();
        if (NetworkHelper.getDevice(req).isMobile()) {
            return false;
        }
        // Matched on the URI suffix, so "/webroot/decision" qualifies but "/webroot/decision/"
        // does not.
        if (url.endsWith("/decision") || url.endsWith("/login")) {
            return true;
        } else if ((url.endsWith("/view/report") || url.endsWith("/view/form")) && StringUtils.isNotEmpty(req.getParameter("viewlet"))) {
            return isTemplateNeedAuthCheck(req, "viewlet");
        } else if ((url.endsWith("/view/report") || url.endsWith("/view/form") || url.endsWith("/WebReport/ReportServer"))
                && StringUtils.isNotEmpty(req.getParameter("reportlet"))) {
            return isTemplateNeedAuthCheck(req, "reportlet");
        } else {
            return false;
        }
    }

    /**
     * Prefers the path info, then the servlet path, then the full request URI, so prefixes are
     * compared against the most specific path available.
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
