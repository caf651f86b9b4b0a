package com.solberix.utils;

/**
 * Host stand-in: the BI platform's StringUtils, with only the members the plug-in calls.
 */
public class StringUtils {
}
