/*
 * Decides which cluster node serves assistant requests. accept picks out the general-assistant and
 * document-stream paths, getKey pulls the edit session id from the request, and getTargetNodeID
 * treats its argument as that id and looks up the node cached for the session's task. When the
 * system config's close flag is set, nothing is accepted; when no id or no cached node exists, the
 * current node is chosen.
 */
package com.solberix.plugin.assistant.cluster.redirect;

import com.solberix.base.concurrent.redirect.manager.SubjectEditCacheManager;
import com.solberix.config.SystemConfigManager;
import com.solberix.foundation.api.utils.BrowserUtils;
import com.fr.cluster.ClusterBridge;
import com.fr.data.NetworkHelper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.fun.impl.AbstractClusterForwardProvider;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import javax.servlet.http.HttpServletRequest;

public class AIAssistantRedirectProvider extends AbstractClusterForwardProvider {
    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        try {
            final String pathInfo = httpServletRequest.getPathInfo();
            if (StringUtils.isEmpty(pathInfo)) {
                return false;
            }
            // This is a substring match, so a path with the segment anywhere in it, such as
            // /ai/general/precheck or /ai/doc/stream/generate, is accepted.
            return pathInfo.contains("/ai/general") || pathInfo.contains("/ai/doc/stream");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("redirect error", e);
            // Any exception while reading the path is logged as a warning and the request is not
            // forwarded.
            return false;
        }
    }

    @Override
    public String getKey(HttpServletRequest httpServletRequest) {
        // The id is looked up in the header first, then a request parameter, then a cookie, and
        // the first non-empty value wins.
        String sessionId = httpServletRequest.getHeader("subjectEditSessionId");
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = NetworkHelper.getHTTPRequestParameter(httpServletRequest, "subjectEditSessionId");
        }
        if (StringUtils.isEmpty(sessionId)) {
            sessionId = BrowserUtils.getCookie(httpServletRequest, "subjectEditSessionId");
        }
        if (StringUtils.isEmpty(sessionId)) {
            FineLoggerFactory.getLogger().error("[AIGeneral] sessionId is empty, uri: {}", httpServletRequest.getRequestURI());
            // An empty key is returned rather than null, and getTargetNodeID maps an empty id to
            // the current node.
            return "";
        }
        return sessionId;
    }

    @Override
    public String getTargetNodeID(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return ClusterBridge.getView().getCurrent().getID();
        }
        // A null result means no task target is cached for this session, so the request stays on
        // the current node.
        String targetNode = SubjectEditCacheManager.get().getTaskTarget(sessionId);
        return targetNode != null ? targetNode : ClusterBridge.getView().getCurrent().getID();
    }
}
