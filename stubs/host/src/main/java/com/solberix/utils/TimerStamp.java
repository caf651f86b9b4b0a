package com.solberix.utils;

/**
 * Host stand-in: the BI platform's TimerStamp, with only the members the plug-in calls.
 */
public class TimerStamp {
}
