/*
 * Keeps API-created conversation sessions in a small in-memory Caffeine cache keyed by session id.
 * createAPISession builds the session through the SUBJECT_ID_API build strategy, stores the
 * underlying ConversationChatSession and returns a new APIChatSession wrapper. Lookups build a new
 * wrapper around the cached object each time. Removals from the cache by idle expiry, size
 * eviction or explicit invalidation all pass through the removal listener, which closes the
 * session.
 */
package com.solberix.plugin.conversation.session.api;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.strategy.SessionBuildStrategyManager;
import com.solberix.plugin.conversation.session.builder.strategy.SessionBuildType;
import com.solberix.plugin.conversation.session.manager.ChatSessionManager;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

@AutoBind
public class APIChatSessionManager implements ChatSessionManager<APIChatSession> {

    private final SessionBuildStrategyManager sessionBuildStrategyManager = ConversationContext.getBean(SessionBuildStrategyManager.class);


    /**
     * Idle timeout: an entry expires 30 minutes after its last read or write, because the cache
     * uses expireAfterAccess.
     */
    private static final int API_SESSION_DURATION_MINUTES = 30;
    /**
     * At most five sessions are held. Adding more makes Caffeine evict entries, and the listener
     * closes each evicted session.
     */
    private static final int MAX_API_SESSION_CACHE_SIZE = 5;







    private final Cache<String, ConversationChatSession> cache = buildCache();

    private Cache<String, ConversationChatSession> buildCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(MAX_API_SESSION_CACHE_SIZE)
                .expireAfterAccess(API_SESSION_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((String sessionId, ConversationChatSession chatSession, RemovalCause cause) -> {
                    // Caffeine's listener contract allows a null value, so only a present session
                    // is logged and closed.
                    if (chatSession != null) {
                        FineLoggerFactory.getLogger().info("API session removed, sessionId: {}, cause: {}", sessionId, cause);
                        chatSession.close();
                    }
                }).build();
    }


    public APIChatSession createAPISession(String subjectId, UserAuthority userAuthority) {
        ConversationChatSession session = sessionBuildStrategyManager.getSessionBuildStrategy(SessionBuildType.SUBJECT_ID_API)
                .buildSession(subjectId, userAuthority, null);
        cache.put(session.getSessionId(), session);
        return new APIChatSession(session);
    }


    @Override
    public Optional<APIChatSession> getSession(String sessionId) {
        // getIfPresent counts as an access, so a successful lookup restarts the idle timer.
        ConversationChatSession session = cache.getIfPresent(sessionId);
        return session == null ? Optional.empty() : Optional.of(new APIChatSession(session));
    }


    @Override
    public void putSession(APIChatSession APISession) {
        ConversationChatSession session = APISession.getConversationChatSession();
        cache.put(session.getSessionId(), session);
    }

    @Override
    public void closeSession(String sessionId) {
        // Invalidating an id closes its session through the removal listener. An unknown id does
        // nothing.
        cache.invalidate(sessionId);
    }

    @Override
    public void clearSessionCache() {
        cache.invalidateAll();
        FineLoggerFactory.getLogger().info("API session cache cleared");
    }
}
