/*
 * Contract for session-based routing: test a request, extract its session key, resolve the key to
 * a node id, and record or drop session ownership.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import javax.servlet.http.HttpServletRequest;

public interface ConversationClusterRedirector {

    boolean needRedirect(HttpServletRequest httpServletRequest);

    String getKey(HttpServletRequest httpServletRequest);

    String getTargetNodeID(String key);

    void register(String chatSessionId);

    void unregister(String chatSessionId);

}
