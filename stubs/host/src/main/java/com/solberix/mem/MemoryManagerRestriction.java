package com.solberix.mem;

import com.solberix.mem.model.KnownSizeEstimation;

/**
 * Host stand-in: the BI platform's MemoryManagerRestriction, with only the members the plug-in calls.
 */
public class MemoryManagerRestriction {

    /**
     * Share of the maximum heap above which new data is refused.
     */
    private static final double LIMIT = 0.9;

    /**
     * Whether the JVM heap still has room, measured now.
     */
    public boolean restrictive(Object object) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used < runtime.maxMemory() * LIMIT;
    }

    /**
     * Refuses an object whose estimated size does not fit in the heap's remaining room.
     */
    public void restrictiveWithException(KnownSizeEstimation estimation) {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        if (used + estimation.estimatedSize() > runtime.maxMemory() * LIMIT) {
            throw new IllegalStateException("memory limit");
        }
    }

    public void release() {
    }
}
