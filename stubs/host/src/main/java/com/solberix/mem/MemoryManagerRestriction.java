package com.solberix.mem;

/**
 * Host stand-in: the BI platform's MemoryManagerRestriction, with only the members the plug-in calls.
 */
public class MemoryManagerRestriction {
}
