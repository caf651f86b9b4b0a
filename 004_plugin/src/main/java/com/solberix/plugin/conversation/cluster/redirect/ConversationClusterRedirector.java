/*
 * Contract for routing conversation requests in a cluster: deciding which requests need routing,
 * finding their owning node, and recording which node owns a session.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import javax.servlet.http.HttpServletRequest;

public interface ConversationClusterRedirector {

    boolean needRedirect(HttpServletRequest request);

    String findTargetNodeId(HttpServletRequest request);

    void register(String chatSessionId);

    void unregister(String chatSessionId);

}
