/*
 * Forwards GET and POST requests arriving under /api/fr/proxy/{frConnId}/ to FineFRProxyService
 * and turns its raw response into a ResponseEntity. Each handler builds the user from the request
 * and cuts the forwarded path out of the request URI with extractProxyPath. It then passes the
 * user id, connection id, path and raw query string to the service, plus the body for POST.
 * toResponseEntity maps the returned status code and chooses the content type. Unlike the other
 * controllers in this package, neither handler is wrapped in ExceptionHandler, so exceptions from
 * the service or the status mapping propagate to the framework.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.integration.impl.FineFRProxyService;
import com.solberix.plugin.dora.agent.service.skill.fr.FineFRHttpClient;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.http.HttpStatus;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * FR HTTP proxy controller.
 *
 * <p>Pass-through for FR REST calls: the browser talks to the plugin, which
 * forwards the request to the FR connection on behalf of the current user.
 *
 * <p>URL shape: {@code /api/fr/proxy/{connId}/<path>} forwards {@code <path>}
 * together with the original query string. The response body is returned
 * verbatim as a string, typed as HTML when FR answers with {@code text/html}
 * and as JSON otherwise.
 */
@RestController
@RequestMapping("/api/fr/proxy")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class FRProxyController {

    private final ExceptionHandler aiExceptionHandler;
    private final FineFRProxyService proxyService;

    public FRProxyController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.proxyService = ConversationContext.getBean(FineFRProxyService.class);
    }

    /**
     * The trailing ** lets any depth of sub-path match, which is why the path is recovered from
     * the URI instead of from a path variable.
     */
    @GetMapping("/{frConnId}/**")
    public ResponseEntity<String> proxyGet(@PathVariable("frConnId") String frConnId,
                                             HttpServletRequest request) {
        UserAuthority user = UserAuthorityUtil.constructUser(request);
        String path = extractProxyPath(request, frConnId);
        // getQueryString returns the query string without decoding, or null when the URL has none;
        // it is forwarded unchanged.
        String queryString = request.getQueryString();
        FineFRHttpClient.RawResponse raw = proxyService.proxyGet(
                user.getUserId(), frConnId, path, queryString);
        return toResponseEntity(raw);
    }

    @PostMapping("/{frConnId}/**")
    public ResponseEntity<String> proxyPost(@PathVariable("frConnId") String frConnId,
                                              @RequestBody(required = false) String body,
                                              HttpServletRequest request) {
        UserAuthority user = UserAuthorityUtil.constructUser(request);
        String path = extractProxyPath(request, frConnId);
        String queryString = request.getQueryString();
        FineFRHttpClient.RawResponse raw = proxyService.proxyPost(
                user.getUserId(), frConnId, path, queryString, body);
        return toResponseEntity(raw);
    }

    /**
     * The request URI includes the servlet context path, so the prefix is searched anywhere in the
     * URI rather than only at its start. For example, /ctx/decision/api/fr/proxy/c1/view/report
     * with frConnId c1 yields view/report. A URI ending in /api/fr/proxy/c1 with no trailing slash
     * does not match and gives an empty path.
     */
    private String extractProxyPath(HttpServletRequest request, String frConnId) {
        String uri = request.getRequestURI();
        String prefix = "/api/fr/proxy/" + frConnId + "/";
        int idx = uri.indexOf(prefix);
        if (idx >= 0) {
            return uri.substring(idx + prefix.length());
        }
        return "";
    }

    private ResponseEntity<String> toResponseEntity(FineFRHttpClient.RawResponse raw) {
        // JSON is the default, including when FR sent no content type at all.
        MediaType mediaType = MediaType.APPLICATION_JSON;
        // contains rather than equals, so a value like text/html;charset=UTF-8 also matches; the
        // charset part is not carried into the response type.
        if (raw.contentType != null && raw.contentType.contains("text/html")) {
            mediaType = MediaType.TEXT_HTML;
        }
        // HttpStatus.valueOf throws IllegalArgumentException for a numeric status that has no
        // matching constant.
        return ResponseEntity.status(HttpStatus.valueOf(raw.status))
                .contentType(mediaType)
                .body(raw.body);
    }
}
