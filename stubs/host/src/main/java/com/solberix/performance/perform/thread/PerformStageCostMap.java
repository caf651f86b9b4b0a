package com.solberix.performance.perform.thread;

/**
 * Host stand-in: the BI platform's PerformStageCostMap, with only the members the plug-in calls.
 * It holds the thread's whole cost in ms.
 */
public class PerformStageCostMap {
    private final long totalCost;

    PerformStageCostMap(long totalCost) {
        this.totalCost = totalCost;
    }
}
