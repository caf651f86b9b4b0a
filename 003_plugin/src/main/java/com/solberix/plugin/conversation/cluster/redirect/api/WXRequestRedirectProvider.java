/*
 * Plugs the WeCom redirector into the platform's cluster forward hook, delegating request
 * filtering, key extraction and node lookup to its shared singleton.
 */
package com.solberix.plugin.conversation.cluster.redirect.api;

import com.solberix.config.SystemConfigManager;
import com.fr.stable.fun.impl.AbstractClusterForwardProvider;

import javax.servlet.http.HttpServletRequest;

public class WXRequestRedirectProvider extends AbstractClusterForwardProvider {

    private final WXRequestRedirector redirector;

    public WXRequestRedirectProvider() {
        this.redirector = FineWXRequestRedirector.getClusterRedirector();
    }

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        // A true getCloseSpiderCluster setting disables forwarding of every WeCom callback.
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        return redirector.needRedirect(httpServletRequest);
    }

    @Override
    public String getKey(HttpServletRequest httpServletRequest) {
        String key = redirector.getKey(httpServletRequest);
        // A null key, such as from a non-stream message or a parse failure, becomes empty and
        // resolves to the current node.
        return key != null ? key : "";
    }

    @Override
    public String getTargetNodeID(String key) {
        return redirector.getTargetNodeID(key);
    }
}
