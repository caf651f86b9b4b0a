package com.solberix.performance.perform.thread;

/**
 * Host stand-in: the BI platform's PerformStageCostMap, with only the members the plug-in calls.
 */
public class PerformStageCostMap {
}
