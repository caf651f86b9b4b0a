package com.solberix.mem;

/**
 * Host stand-in: the BI platform's MemoryManagerRestrictionFactory, with only the members the plug-in calls.
 */
public class MemoryManagerRestrictionFactory {

    public static MemoryManagerRestriction createMemoryRestriction() {
        return new MemoryManagerRestriction();
    }
}
