/*
 * Adapts a ConversationChatSession to the ChatSession interface for API callers. Every accessor
 * and setTitle forward to the wrapped session, while getType always reports SessionType.API.
 * Holding the wrapped session lets APIChatSessionManager cache that underlying object and build a
 * fresh wrapper on each lookup.
 */
package com.solberix.plugin.conversation.session.api;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.SessionContext;
import com.solberix.plugin.ai.base.session.SessionHistory;
import com.solberix.plugin.ai.base.session.SessionProfiler;
import com.solberix.plugin.ai.base.session.SessionType;
import com.solberix.plugin.conversation.session.ConversationChatSession;

public class APIChatSession implements ChatSession {

    private final ConversationChatSession conversationChatSession;

    public APIChatSession(ConversationChatSession conversationChatSession) {
        this.conversationChatSession = conversationChatSession;
    }


    @Override
    public String getSessionId() {
        return conversationChatSession.getSessionId();
    }

    @Override
    public String getUserId() {
        return conversationChatSession.getUserId();
    }

    @Override
    public void setTitle(String title) {
        conversationChatSession.setTitle(title);
    }

    @Override
    public String getTitle() {
        return conversationChatSession.getTitle();
    }

    @Override
    public SessionType getType() {
        // Fixed to API without consulting the wrapped session.
        return SessionType.API;
    }

    @Override
    public SessionContext getSessionContext() {
        return conversationChatSession.getSessionContext();
    }

    @Override
    public SessionProfiler getSessionProfiler() {
        return conversationChatSession.getSessionProfiler();
    }

    @Override
    public SessionHistory<?> getSessionHistory() {
        return conversationChatSession.getSessionHistory();
    }

    /**
     * Returned so the manager can store the underlying session in its cache rather than this
     * wrapper.
     */
    public ConversationChatSession getConversationChatSession() {
        return conversationChatSession;
    }
}
