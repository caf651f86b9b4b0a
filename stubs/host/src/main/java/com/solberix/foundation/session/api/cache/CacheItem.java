package com.solberix.foundation.session.api.cache;

/**
 * Host stand-in: the BI platform's CacheItem, with only the members the plug-in calls.
 */
public class CacheItem<T> {
}
