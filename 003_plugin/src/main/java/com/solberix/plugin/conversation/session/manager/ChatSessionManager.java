package com.solberix.plugin.conversation.session.manager;

import com.solberix.plugin.ai.base.session.ChatSession;

import java.util.Optional;

/**
 * Keyed by session id; getSession returns empty when nothing is cached.
 */
public interface ChatSessionManager<T extends ChatSession> {

    Optional<T> getSession(String sessionId);

    void putSession(T session);

    void closeSession(String sessionId);

    void clearSessionCache();
}
