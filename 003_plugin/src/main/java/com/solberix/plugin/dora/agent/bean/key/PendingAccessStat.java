/*
 * Immutable pair of a usage delta and a latest access time.
 */
package com.solberix.plugin.dora.agent.bean.key;

public class PendingAccessStat {

    /**
     * empty() returns this one instance, with both values zero, on every call; sharing it works
     * because neither field can change.
     */
    private static final PendingAccessStat EMPTY = new PendingAccessStat(0L, 0L);

    private final long usageDelta;
    private final long latestAccessTime;

    public PendingAccessStat(long usageDelta, long latestAccessTime) {
        this.usageDelta = usageDelta;
        this.latestAccessTime = latestAccessTime;
    }

    public static PendingAccessStat empty() {
        return EMPTY;
    }

    public long getUsageDelta() {
        return usageDelta;
    }

    public long getLatestAccessTime() {
        return latestAccessTime;
    }
}
