package com.solberix.dashboard.utils;

/**
 * Host stand-in: the BI platform's MeasureUtils, with only the members the plug-in calls.
 */
public class MeasureUtils {
}
