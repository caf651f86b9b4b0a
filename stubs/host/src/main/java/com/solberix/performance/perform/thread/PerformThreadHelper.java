package com.solberix.performance.perform.thread;

/**
 * Host stand-in: the BI platform's PerformThreadHelper, with only the members the plug-in calls.
 */
public class PerformThreadHelper {
}
