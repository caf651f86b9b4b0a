package com.solberix.utils;

/**
 * Host stand-in: the BI platform's RandomUtils, with only the members the plug-in calls.
 */
public class RandomUtils {
}
