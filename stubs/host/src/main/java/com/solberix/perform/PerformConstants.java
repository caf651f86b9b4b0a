package com.solberix.perform;

/**
 * Host stand-in: the BI platform's PerformConstants, with only the members the plug-in calls.
 */
public class PerformConstants {
}
