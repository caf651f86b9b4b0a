package com.solberix.foundation.session.api;

import java.util.Map;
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
                java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

        public static void setContextValue(String key, Object value) {
            Session session = getCurrentThreadSession();
            if (session == null || key == null) {
                return;
            }
            CONTEXTS.computeIfAbsent(session, s -> new ConcurrentHashMap<>()).put(key, value);
        }

        public static Object getContextValue(String key) {
            Session session = getCurrentThreadSession();
            Map<String, Object> values = session == null ? null : CONTEXTS.get(session);
            return values == null || key == null ? null : values.get(key);
        }
    }
}
