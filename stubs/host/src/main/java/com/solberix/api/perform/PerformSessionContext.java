package com.solberix.api.perform;

/**
 * Host stand-in: the BI platform's PerformSessionContext, with only the members the plug-in calls.
 * It keeps the current thread's performance session.
 */
public class PerformSessionContext {
    private static final PerformSessionContext INSTANCE = new PerformSessionContext();

    private final ThreadLocal<PerformThreadSession> session = new ThreadLocal<>();

    public static PerformSessionContext getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a new session for the current thread.
     */
    public PerformThreadSession init() {
        PerformThreadSession threadSession = new PerformThreadSession();
        session.set(threadSession);
        return threadSession;
    }

    public PerformThreadSession get() {
        return session.get();
    }

    public void remove() {
        session.remove();
    }
}
