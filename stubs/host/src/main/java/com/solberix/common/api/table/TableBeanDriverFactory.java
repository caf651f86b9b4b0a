package com.solberix.common.api.table;

/**
 * Host stand-in: the BI platform's TableBeanDriverFactory, with only the members the plug-in calls.
 */
public class TableBeanDriverFactory {
}
