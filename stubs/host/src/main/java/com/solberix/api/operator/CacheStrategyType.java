package com.solberix.api.operator;

/**
 * Host stand-in: the BI platform's CacheStrategyType, with only the members the plug-in calls.
 */
public enum CacheStrategyType {
    DEFAULT,
    FORCE_NOT_CACHE
}
