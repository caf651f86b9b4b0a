package com.solberix.foundation.session.impl.cache;

import com.solberix.foundation.session.api.cache.CacheItem;

/**
 * Host stand-in: the BI platform's DefaultReadableCacheItem, with only the members the plug-in calls.
 */
public class DefaultReadableCacheItem<T> implements CacheItem<T> {

    private final T value;

    /**
     * Idle time in milliseconds after which the item is idle; negative means never.
     */
    private final long timeout;

    private volatile long lastAccess = System.currentTimeMillis();

    public DefaultReadableCacheItem(T value, long timeout) {
        this.value = value;
        this.timeout = timeout;
    }

    @Override
    public T getValue() {
        lastAccess = System.currentTimeMillis();
        return value;
    }

    @Override
    public boolean isIdle() {
        return timeout >= 0 && System.currentTimeMillis() - lastAccess > timeout;
    }
}
