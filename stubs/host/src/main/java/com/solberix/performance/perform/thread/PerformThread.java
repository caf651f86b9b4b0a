package com.solberix.performance.perform.thread;

import com.solberix.performance.perform.pojo.DefaultStage;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's PerformThread, with only the members the plug-in calls.
 * The current thread's performance record: its start and end time and the stages the engine
 * recorded. This host's engine records no stages.
 */
public class PerformThread {
    private static final ThreadLocal<PerformThread> CURRENT = new ThreadLocal<>();

    private final long startTime;
    private long endTime;
    private final List<DefaultStage> stages;

    PerformThread(long startTime, long endTime, List<DefaultStage> stages) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.stages = stages;
    }

    public static void initRootPerformThread() {
        CURRENT.set(new PerformThread(System.currentTimeMillis(), 0L, new ArrayList<>()));
    }

    public static PerformThread getPerformThread() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    public void markEnd() {
        endTime = System.currentTimeMillis();
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    List<DefaultStage> getStages() {
        return stages;
    }
}
