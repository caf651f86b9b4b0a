package com.solberix.foundation.session.api.cache;

/**
 * Host stand-in: the BI platform's CacheItem, with only the members the plug-in calls.
 */
public interface CacheItem<T> {
    T getValue();

    /**
     * Whether the item has gone unused for longer than its timeout.
     */
    boolean isIdle();
}
