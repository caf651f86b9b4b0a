/*
 * Contract for finding, storing, closing and clearing conversation sessions by chat session id.
 */
package com.solberix.plugin.conversation.session;

import java.util.Optional;

/**
 * Session管理器
 */
public interface ConversationSessionManager {
    Optional<ConversationSession> getSession(String chatSessionId);

    void putSession(ConversationSession session);

    void closeSession(String chatSessionId);

    void clearSessionCache();
}
