/*
 * Keyed store of subject sessions, one per conversation. An empty lookup result becomes
 * AISessionNotExistException in the export service.
 */
package com.solberix.plugin.conversation.session;

import java.util.Optional;

/**
 * 每一个conversation 对应一个FineConversationSubjectSession
 */
public interface ConversationSubjectSessionManager {

    Optional<ConversationSubjectSession> getSession(String sessionId);

    void putSession(ConversationSubjectSession subjectSession);

    void closeSession(String sessionId);

    void clearSessionCache();
}
