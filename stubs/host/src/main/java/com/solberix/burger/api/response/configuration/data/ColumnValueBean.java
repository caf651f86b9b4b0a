package com.solberix.burger.api.response.configuration.data;

/**
 * Host stand-in: the BI platform's ColumnValueBean, with only the members the plug-in calls.
 */
public class ColumnValueBean {
}
