package com.solberix.foundation.session.impl.cache;

/**
 * Host stand-in: the BI platform's DefaultReadableCacheItem, with only the members the plug-in calls.
 */
public class DefaultReadableCacheItem<T> {
}
