package com.solberix.burger.api.bean.configuration.table.etl.operator.sort;

/**
 * Host stand-in: the BI platform's SortBeanItem, with only the members the plug-in calls.
 */
public class SortBeanItem {
}
