package com.solberix.common.impl.cell.user.cache;

/**
 * Host stand-in: the BI platform's UserAuthorityThreadLocalCache, with only the members the plug-in calls.
 */
public class UserAuthorityThreadLocalCache {

    public static final UserAuthorityThreadLocalCache INSTANCE = new UserAuthorityThreadLocalCache();

    private final ThreadLocal<Object> cached = new ThreadLocal<>();

    /**
     * Drops the user authority cached for the current thread.
     */
    public void clear() {
        cached.remove();
    }
}
