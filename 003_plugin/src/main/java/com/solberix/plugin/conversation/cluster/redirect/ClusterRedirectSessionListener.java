/*
 * Keeps the redirect map in step with chat session lifetimes: opening a session records its id
 * against this node and closing removes it, so routing can find the owning node.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;

public class ClusterRedirectSessionListener implements SessionListener {
    @Override
    public void onOpened(ChatSession session) {
        FineConversationClusterRedirector.getClusterRedirector().register(session.getSessionId());
    }

    @Override
    public void onClose(ChatSession session) {
        FineConversationClusterRedirector.getClusterRedirector().unregister(session.getSessionId());
    }
}
