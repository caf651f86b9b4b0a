/*
 * Keeps conversation sessions in an in-memory Caffeine cache keyed by chat session id. An entry
 * expires after thirty minutes without being read or written. Every removal, whether by expiry,
 * explicit invalidation or replacement, goes through the removal listener, which logs the cause
 * and closes the session.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineConversationSessionManager implements ConversationSessionManager {
    /**
     * Counted from the last read or write of an entry, as set by expireAfterAccess.
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;
    private final Cache<String, ConversationSession> subjectSessionCache = buildSubjectSessionCache();

    @NotNull
    private static Cache<String, ConversationSession> buildSubjectSessionCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((String sessionId, ConversationSession session, RemovalCause cause) -> {
                    FineLoggerFactory.getLogger().info("session closed, session id: " + sessionId+", cause: "+cause);
                    session.close();
                })
                .build();
    }


    @Override
    public Optional<ConversationSession> getSession(@NotNull String sessionId) {
        // getIfPresent returns null for an absent or expired id and does not create a session. A
        // hit also restarts the expiry timer.
        return Optional.ofNullable(subjectSessionCache.getIfPresent(sessionId));
    }

    @Override
    public void putSession(ConversationSession conversationSession) {
        FineLoggerFactory.getLogger().info("cache session, id: " + conversationSession.getChatSessionId());
        // Putting an id that is already cached replaces the old session, which the listener then
        // closes with cause REPLACED.
        subjectSessionCache.put(conversationSession.getChatSessionId(), conversationSession);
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
