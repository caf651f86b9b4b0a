/*
 * Keeps live conversation sessions in a Caffeine cache keyed by chat session id, where an entry
 * expires 30 minutes after its last read or write. Every removal is logged with its cause and
 * closes the removed session, which in turn notifies that session's listeners. Removals include
 * expiry, explicit invalidation, clearing all, and replacement by a put with the same id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineConversationSubjectSessionManager implements ConversationSubjectSessionManager {
    public static final int SUBJECT_DURATION_MINUTES = 30;
    /**
     * Instance field, so each manager instance owns its own cache.
     */
    private final Cache<String, ConversationSubjectSession> subjectSessionCache = buildSubjectSessionCache();

    @NotNull
    private static Cache<String, ConversationSubjectSession> buildSubjectSessionCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((sessionId, session, cause) -> {
                    FineLoggerFactory.getLogger().info("session closed, session id: " + sessionId + ", cause: " + cause);
                    ((ConversationSubjectSession)session).close();
                })
                .build();
    }

    @Override
    public Optional<ConversationSubjectSession> getSession(@NotNull String sessionId) {
        // Counts as an access and so resets the 30-minute idle timer for an existing entry;
        // returns empty once the entry has expired.
        return Optional.ofNullable(subjectSessionCache.getIfPresent(sessionId));
    }

    @Override
    public void putSession(ConversationSubjectSession conversationSubjectSession) {
        FineLoggerFactory.getLogger().info("cache session, id: " + conversationSubjectSession.getChatSessionId());
        // Putting a second session under an existing id replaces the first, which the removal
        // listener then closes.
        subjectSessionCache.put(conversationSubjectSession.getChatSessionId(), conversationSubjectSession);
    }

    @Override
    public void closeSession(@NotNull String sessionId) {
        FineLoggerFactory.getLogger().info("invalidate session, id: " + sessionId);
        subjectSessionCache.invalidate(sessionId);
    }

    @Override
    public void clearSessionCache() {
        FineLoggerFactory.getLogger().info("invalidate all session");
        subjectSessionCache.invalidateAll();
    }
}
