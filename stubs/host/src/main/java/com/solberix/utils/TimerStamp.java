package com.solberix.utils;

/**
 * Host stand-in: the BI platform's TimerStamp, with only the members the plug-in calls.
 */
public class TimerStamp {
    private final long start = System.currentTimeMillis();

    /**
     * Milliseconds since this stamp was made.
     */
    public long calDuration() {
        return System.currentTimeMillis() - start;
    }
}
