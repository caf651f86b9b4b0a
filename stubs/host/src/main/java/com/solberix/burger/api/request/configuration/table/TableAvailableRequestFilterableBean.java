package com.solberix.burger.api.request.configuration.table;

/**
 * Host stand-in: the BI platform's TableAvailableRequestFilterableBean, with only the members the plug-in calls.
 */
public class TableAvailableRequestFilterableBean extends TableAvailableRequestBean {
}
