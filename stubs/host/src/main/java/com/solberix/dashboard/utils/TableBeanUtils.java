package com.solberix.dashboard.utils;

/**
 * Host stand-in: the BI platform's TableBeanUtils, with only the members the plug-in calls.
 */
public class TableBeanUtils {
}
