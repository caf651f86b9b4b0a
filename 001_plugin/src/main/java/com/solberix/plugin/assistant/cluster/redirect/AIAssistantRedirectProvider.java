package com.solberix.plugin.assistant.cluster.redirect;

import com.solberix.base.concurrent.redirect.manager.SubjectEditCacheManager;
import com.solberix.foundation.api.utils.BrowserUtils;
import com.fr.data.NetworkHelper;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.web.core.cluster.SessionRedirectProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cluster routing for the assistant endpoints: those requests go to the node that holds the
 * subject edit session.
 */
public class AIAssistantRedirectProvider implements SessionRedirectProvider {

    /**
     * URI matching.
     *
     * @param httpServletRequest servlet request
     * @param httpServletResponse servlet response
     * @param requestBody request body
     * @return accept or not
     */
    @Override
    public boolean accept(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object requestBody) {
        // Any failure while matching is logged and treated as "no redirect", so the request stays
        // on this node.
        try {
            String pathInfo = httpServletRequest.getPathInfo();
            if (StringUtils.isEmpty(pathInfo)) {
                return false;
            }
            // Substring match on the path info, so every sub-path of both controller mappings is
            // routed, not just exact paths.
            return pathInfo.contains("/ai/general") || pathInfo.contains("/ai/doc/stream");
        } catch (Exception exp) {
            FineLoggerFactory.getLogger().warn("redirect error", exp);
            return false;
        }
    }

    /**
     * Finds the node that holds the subject edit session.
     * The session id is taken from the header, then the request parameter, then the cookie.
     *
     * @param httpServletRequest servlet request
     * @param httpServletResponse servlet response
     * @param requestBody request body
     * @return node id
     */
    @Override
    public String findTargetNodeId(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object requestBody) {
        // The header wins over the parameter, which wins over the cookie; the first non-empty
        // value is used.
        String sessionId = httpServletRequest.getHeader("subjectEditSessionId");
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = NetworkHelper.getHTTPRequestParameter(httpServletRequest, "subjectEditSessionId");
        }
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = BrowserUtils.getCookie(httpServletRequest, "subjectEditSessionId");
        }
        // An empty id is only logged; the lookup below still receives it.
        if (StringUtils.isEmpty(sessionId)) {
            FineLoggerFactory.getLogger().error("[AIGeneral] sessionId is empty, uri: {}", httpServletRequest.getRequestURI());
        }
        return SubjectEditCacheManager.get().getTaskTarget(sessionId);
    }
}
