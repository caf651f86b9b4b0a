/*
 * Plugs the conversation redirector into the platform's session redirect hook, passing only the
 * request on to it.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.fr.web.core.cluster.SessionRedirectProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConversationRedirectProvider  implements SessionRedirectProvider {

    /**
     * Taken once at construction, so every call on this provider goes to the same singleton
     * redirector.
     */
    private final ConversationClusterRedirector redirector = FineConversationClusterRedirector.getClusterRedirector();

    @Override
    public boolean accept(HttpServletRequest request, HttpServletResponse response, Object o) {
        return redirector.needRedirect(request);
    }

    @Override
    public String findTargetNodeId(HttpServletRequest request, HttpServletResponse response, Object o) {
        return redirector.findTargetNodeId(request);
    }
}
