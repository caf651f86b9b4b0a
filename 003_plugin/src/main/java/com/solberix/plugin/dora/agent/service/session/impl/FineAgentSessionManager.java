/*
 * Keeps agent sessions in a Caffeine cache in memory, keyed by session id, where each entry
 * expires 30 minutes after its last read or write. createSession builds a FineAgentSession,
 * attaches the listeners registered through the static addListener, caches the session and then
 * fires its start event. The cache's removal listener fires the end event whenever an entry leaves
 * the cache, whether by expiry or by invalidation in closeSession. The listener list is static, so
 * every manager instance shares it.
 */
package com.solberix.plugin.dora.agent.service.session.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentSession;
import com.solberix.plugin.dora.agent.service.session.AgentSessionManager;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Agent 会话管理器实现
 * <p>
 * 使用 Caffeine 进行会话内存管理，支持自动清理过期会话
 */
@AutoBind
public class FineAgentSessionManager implements AgentSessionManager {

    /** 会话缓存过期时间（分钟） */
    private static final int SESSION_EXPIRE_MINUTES = 30;

    /**
     * sessionId -> AgentSession 的内存缓存
     */
    private final Cache<String, AgentSession> sessionCache = buildSessionCache();

    /**
     * Shared by all instances. createSession reads it once for each new session, so a listener
     * added later is not attached to sessions created earlier.
     */
    private static final List<AgentSession.SessionListener> listeners = new ArrayList<>();

    /**
     * expireAfterAccess restarts the 30-minute timer on every getIfPresent and every put. Caffeine
     * runs removal listeners asynchronously by default, so the end event may arrive on another
     * thread shortly after the removal.
     */
    private Cache<String, AgentSession> buildSessionCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .expireAfterAccess(SESSION_EXPIRE_MINUTES, TimeUnit.MINUTES)
                .removalListener((sessionId, session, cause) -> {
                    // Only FineAgentSession exposes fireSessionEnd. Other AgentSession
                    // implementations leave the cache without an end event but are still logged.
                    if (session instanceof FineAgentSession) {
                        ((FineAgentSession) session).fireSessionEnd();
                    }
                    FineLoggerFactory.getLogger().info("Agent session evicted from cache, sessionId={}, cause={}",
                            sessionId, cause);
                })
                .build();
    }

    @Override
    public AgentSession createSession(UserAuthority userAuthority, String sessionId, SseEmitter sseEmitter) {
        if (userAuthority == null) {
            throw new IllegalArgumentException("UserAuthority cannot be null");
        }

        // A null or blank id gets a random UUID. Any other id is trimmed, so " abc " is cached and
        // returned under "abc".
        String resolvedSessionId = StringUtils.isBlank(sessionId) ? UUID.randomUUID().toString() : sessionId.trim();
        FineAgentSession session = FineAgentSession.builder()
                .sessionId(resolvedSessionId)
                .userAuthority(userAuthority)
                .build();

        // Listeners are attached before the session is cached and started, so each one receives
        // the start event fired below.
        listeners.forEach(session::addSessionListener);

        sessionCache.put(resolvedSessionId, session);
        // The session is already in the cache when the start event fires, so a listener can look
        // it up by id.
        session.fireSessionStart();

        FineLoggerFactory.getLogger().info("Created agent session in cache, sessionId={}, userId={}",
                resolvedSessionId, userAuthority.getUserId());
        return session;
    }

    @Override
    public AgentSession getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        // Returns null when the id is absent or expired. A hit counts as an access and restarts
        // the expiry timer.
        return sessionCache.getIfPresent(sessionId);
    }

    @Override
    public void putSession(AgentSession session) {
        if (session == null || session.getSessionId() == null) {
            return;
        }
        session.touch();
        // Storing under the session's own id replaces any entry for that id and restarts its
        // expiry timer.
        sessionCache.put(session.getSessionId(), session);
    }

    @Override
    public void closeSession(String sessionId) {
        if (sessionId == null) {
            return;
        }
        // Invalidation goes through the removal listener, so a FineAgentSession receives its end
        // event.
        sessionCache.invalidate(sessionId);
        FineLoggerFactory.getLogger().info("Closed agent session from cache, sessionId={}", sessionId);
    }

    @Override
    public void cleanExpiredSessions() {
        // Expired entries are otherwise removed lazily during cache activity. cleanUp forces
        // pending evictions, and their removal notifications, to run now.
        sessionCache.cleanUp();
        FineLoggerFactory.getLogger().info("Triggered agent session cache cleanup");
    }

    public static void addListener(AgentSession.SessionListener sessionListener) {
        listeners.add(sessionListener);
    }

    public static void removeListener(AgentSession.SessionListener sessionListener) {
        listeners.remove(sessionListener);
    }
}
