package com.solberix.dashboard.impl.helper;

/**
 * Host stand-in: the BI platform's FineDashBoardUtils, with only the members the plug-in calls.
 */
public class FineDashBoardUtils {
}
