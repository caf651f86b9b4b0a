package com.solberix.common.exception.execute;

/**
 * Host stand-in: the BI platform's FineCacheExpiredException, with only the members the plug-in calls.
 */
public class FineCacheExpiredException extends RuntimeException {
}
