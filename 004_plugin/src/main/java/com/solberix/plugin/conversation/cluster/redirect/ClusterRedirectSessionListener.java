/*
 * Keeps the redirect map in step with the conversation session lifecycle. Opening a session
 * records its chat session id against this node, and closing the session removes that entry again.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.solberix.plugin.conversation.session.ConversationSubjectSession;

public class ClusterRedirectSessionListener implements ConversationSubjectSession.SessionListener {

    @Override
    public void onOpened(ConversationSubjectSession conversationSubjectSession) {
        FineConversationClusterRedirector.getClusterRedirector().register(conversationSubjectSession.getChatSessionId());
    }

    @Override
    public void onClose(ConversationSubjectSession conversationSubjectSession) {
        FineConversationClusterRedirector.getClusterRedirector().unregister(conversationSubjectSession.getChatSessionId());
    }
}
