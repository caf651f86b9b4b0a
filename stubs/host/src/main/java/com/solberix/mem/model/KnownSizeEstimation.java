package com.solberix.mem.model;

/**
 * Host stand-in: the BI platform's KnownSizeEstimation, with only the members the plug-in calls.
 */
public interface KnownSizeEstimation {
    long estimatedSize();
}
