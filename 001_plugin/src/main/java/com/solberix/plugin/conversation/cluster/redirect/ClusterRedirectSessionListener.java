/*
 * Keeps the redirect map in step with session lifecycle: opening a session records this node for
 * its chat session id, and closing removes that entry.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;

public class ClusterRedirectSessionListener implements SessionListener {


    @Override
    public void onOpened(ConversationSession session) {
        FineConversationClusterRedirector.getClusterRedirector().register(session.getChatSessionId());
    }

    @Override
    public void onClose(ConversationSession session) {
        FineConversationClusterRedirector.getClusterRedirector().unregister(session.getChatSessionId());
    }

}
