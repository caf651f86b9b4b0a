package com.solberix.foundation.api.utils;

/**
 * Host stand-in: the BI platform's BrowserUtils, with only the members the plug-in calls.
 */
public class BrowserUtils {
}
