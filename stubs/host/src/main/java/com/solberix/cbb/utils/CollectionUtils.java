package com.solberix.cbb.utils;

/**
 * Host stand-in: the BI platform's CollectionUtils, with only the members the plug-in calls.
 */
public class CollectionUtils {
}
