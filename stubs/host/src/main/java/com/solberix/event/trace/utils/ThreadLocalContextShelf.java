package com.solberix.event.trace.utils;

/**
 * Host stand-in: the BI platform's ThreadLocalContextShelf, with only the members the plug-in calls.
 */
public class ThreadLocalContextShelf {
}
