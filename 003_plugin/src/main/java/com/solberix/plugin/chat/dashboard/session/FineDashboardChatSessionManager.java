/*
 * Keeps live dashboard chat sessions in an in-memory Caffeine cache keyed by session id, and
 * closes each session when the cache drops it. An entry expires after 30 minutes without a read or
 * write. Explicit invalidation of one id or of all ids goes through the same removal listener, and
 * so does replacing an entry by putting another session under the same id. Every removal path
 * therefore ends in close and its listener calls.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.session.manager.ChatSessionManager;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

@AutoBind
public class FineDashboardChatSessionManager implements ChatSessionManager<ChatDashboardSession> {
    // 设置仪表盘Session 30分钟缓存
    public static final int DASHBOARD_DURATION_MINUTES = 30;
    private final Cache<String, ChatDashboardSession> dashboardSessionCache = buildChatSessionCache();

    private Cache<String, ChatDashboardSession> buildChatSessionCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                // 设置过期时间
                .expireAfterAccess(DASHBOARD_DURATION_MINUTES, TimeUnit.MINUTES)
                // 设置缓存被清除的回调
                .removalListener((sessionId, session, cause) -> {
                    // Logs the removal cause, such as expiry, replacement or explicit
                    // invalidation, before closing. Caffeine may run this listener asynchronously,
                    // so close can happen after invalidate returns.
                    FineLoggerFactory.getLogger().info("session closed, session id: " + sessionId + ", cause: " + cause);
                    ((ChatDashboardSession) session).close();
                })
                .build();
    }

    @Override
    public Optional<ChatDashboardSession> getSession(String sessionId) {
        // getIfPresent never loads a missing entry, so an absent or expired id gives null and
        // becomes an empty Optional. A hit counts as access and restarts the 30-minute timer.
        ChatDashboardSession chatDashboardSession = dashboardSessionCache.getIfPresent(sessionId);
        if (chatDashboardSession == null) {
            return Optional.empty();
        }
        return Optional.of(chatDashboardSession);
    }

    @Override
    public void putSession(ChatDashboardSession conversationSession) {
        dashboardSessionCache.put(conversationSession.getSessionId(), conversationSession);
        FineLoggerFactory.getLogger().info("[FineDashboardChatSessionManager]cache conversation chat session, id: " + conversationSession.getSessionId());
    }

    @Override
    public void closeSession(String sessionId) {
        dashboardSessionCache.invalidate(sessionId);
        FineLoggerFactory.getLogger().info("[FineDashboardChatSessionManager]invalidate conversation chat session, session id: " + sessionId);
    }

    @Override
    public void clearSessionCache() {
        dashboardSessionCache.invalidateAll();
        FineLoggerFactory.getLogger().info("[FineDashboardChatSessionManager]clear all conversation chat session cache");
    }
}
