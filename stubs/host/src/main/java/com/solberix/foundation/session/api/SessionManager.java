package com.solberix.foundation.session.api;

import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.impl.cell.user.session.AbstractUserAuthorityHelperSupplier;
import com.solberix.foundation.session.api.cache.CacheItem;

import java.util.Collections;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's SessionManager, with only the members the plug-in calls.
 */
public class SessionManager {
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    /**
     * Opens the session, or reuses the open one with the same id, and makes it the current
     * thread's session.
     */
    public static Session openSession(SessionKey key, SessionProperties properties) {
        Session session = SESSIONS.computeIfAbsent(key.getId(), id -> new Session(key, properties));
        CURRENT.set(session);
        return session;
    }

    public static Session getCurrentThreadSession() {
        return CURRENT.get();
    }

    public static void removeCurrentThreadSession() {
        CURRENT.remove();
    }

    /**
     * Context values of the session open on the current thread; without one they are dropped.
     */
    public static class Current {

        private static final Map<Session, Map<String, Object>> CONTEXTS =
                Collections.synchronizedMap(new WeakHashMap<>());

        public static void setContextValue(String key, Object value) {
            Session session = getCurrentThreadSession();
            if (session == null || key == null) {
                return;
            }
            CONTEXTS.computeIfAbsent(session, s -> new ConcurrentHashMap<>()).put(key, value);
        }

        /**
         * The user authority helper cached under the key in the current thread's session; a missing or idle
         * item is replaced by the supplier's. Without a session the supplier's uncached value.
         */
        public static UserAuthorityHelper getCachedValue(String key, AbstractUserAuthorityHelperSupplier supplier) {
            Session session = getCurrentThreadSession();
            if (session == null || key == null) {
                return supplier.getNoCacheValue(null);
            }
            Map<String, Object> values = CONTEXTS.computeIfAbsent(session, s -> new ConcurrentHashMap<>());
            Object cached = values.get(CACHE_PREFIX + key);
            if (!(cached instanceof CacheItem) || ((CacheItem<?>) cached).isIdle()) {
                cached = supplier.get(session.getProperties());
                values.put(CACHE_PREFIX + key, cached);
            }
            return (UserAuthorityHelper) ((CacheItem<?>) cached).getValue();
        }

        private static final String CACHE_PREFIX = "cache:";

        public static Object getContextValue(String key) {
            Session session = getCurrentThreadSession();
            Map<String, Object> values = session == null ? null : CONTEXTS.get(session);
            return values == null || key == null ? null : values.get(key);
        }
    }
}
