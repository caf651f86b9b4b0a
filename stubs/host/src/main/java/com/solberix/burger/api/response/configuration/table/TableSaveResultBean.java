package com.solberix.burger.api.response.configuration.table;

/**
 * Host stand-in: the BI platform's TableSaveResultBean, with only the members the plug-in calls.
 */
public class TableSaveResultBean {
}
