package com.solberix.performance.perform.thread;

import com.solberix.performance.perform.pojo.DefaultStage;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's PerformThreadHelper, with only the members the plug-in calls.
 */
public class PerformThreadHelper {

    /**
     * A copy of the thread whose end time is now when it was not marked yet.
     */
    public static PerformThread cloneAndRefreshStageTime(PerformThread performThread) {
        long endTime = performThread.getEndTime() > 0 ? performThread.getEndTime() : System.currentTimeMillis();
        return new PerformThread(performThread.getStartTime(), endTime, new ArrayList<>(performThread.getStages()));
    }

    public static PerformStageCostMap generateThreadCostMap(PerformThread performThread) {
        return new PerformStageCostMap(Math.max(0L, performThread.getEndTime() - performThread.getStartTime()));
    }

    public static List<DefaultStage> getAllStages(PerformThread performThread, PerformStageCostMap costMap) {
        return new ArrayList<>(performThread.getStages());
    }
}
