package com.solberix.common.impl.helper.perform;

/**
 * Host stand-in: the BI platform's PerformBeanHelper, with only the members the plug-in calls.
 */
public class PerformBeanHelper {
}
