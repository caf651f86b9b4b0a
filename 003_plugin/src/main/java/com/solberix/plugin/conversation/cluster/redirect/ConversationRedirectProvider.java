/*
 * Adapts the conversation redirector to the platform's cluster forward hook: accept filters
 * requests, getKey supplies the session id, and getTargetNodeID names the node to forward to, all
 * delegated to the shared singleton.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.solberix.config.SystemConfigManager;
import com.fr.stable.fun.impl.AbstractClusterForwardProvider;

import javax.servlet.http.HttpServletRequest;

public class ConversationRedirectProvider extends AbstractClusterForwardProvider {

    private final ConversationClusterRedirector redirector;

    public ConversationRedirectProvider() {
        this.redirector = FineConversationClusterRedirector.getClusterRedirector();
    }

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        // A true getCloseSpiderCluster setting turns forwarding off for every request, whatever
        // its path.
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        return redirector.needRedirect(httpServletRequest);
    }

    @Override
    public String getKey(HttpServletRequest httpServletRequest) {
        String key = redirector.getKey(httpServletRequest);
        // A missing key becomes the empty string, which getTargetNodeID resolves to the current
        // node.
        return key != null ? key : "";
    }

    @Override
    public String getTargetNodeID(String key) {
        return redirector.getTargetNodeID(key);
    }
}
