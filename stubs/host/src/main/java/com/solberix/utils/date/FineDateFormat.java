package com.solberix.utils.date;

/**
 * Host stand-in: the BI platform's FineDateFormat, with only the members the plug-in calls.
 */
public class FineDateFormat {
}
