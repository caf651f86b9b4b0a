/*
 * Ties agent session lifetimes to the redirect map: a starting agent session is registered to this
 * node and an ending one is unregistered, so its follow-up requests route here.
 */
package com.solberix.plugin.conversation.cluster.redirect;

import com.solberix.plugin.dora.agent.core.session.AgentSession;

public class DoraRedirectSessionListener implements AgentSession.SessionListener {
    @Override
    public void onSessionStart(AgentSession session) {
        FineConversationClusterRedirector.getClusterRedirector().register(session.getSessionId());
    }

    @Override
    public void onSessionEnd(AgentSession session) {
        FineConversationClusterRedirector.getClusterRedirector().unregister(session.getSessionId());
    }
}
