package com.solberix.base.concurrent;

/**
 * Host stand-in: the BI platform's ConcurrentHashSet, with only the members the plug-in calls.
 */
public class ConcurrentHashSet {
}
