package com.solberix.performance.perform.thread;

/**
 * Host stand-in: the BI platform's PerformThread, with only the members the plug-in calls.
 */
public class PerformThread {
}
