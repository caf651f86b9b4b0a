/*
 * Contract for routing WeCom callbacks by stream id: filter requests, extract the stream id,
 * resolve it to a node, and track stream ownership.
 */
package com.solberix.plugin.conversation.cluster.redirect.api;

import javax.servlet.http.HttpServletRequest;

public interface WXRequestRedirector {

    boolean needRedirect(HttpServletRequest httpServletRequest);

    String getKey(HttpServletRequest httpServletRequest);

    String getTargetNodeID(String key);

    void register(String streamId);

    void unregister(String streamId);

}
