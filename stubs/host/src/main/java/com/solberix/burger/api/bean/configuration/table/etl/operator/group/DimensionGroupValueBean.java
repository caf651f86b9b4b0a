package com.solberix.burger.api.bean.configuration.table.etl.operator.group;

/**
 * Host stand-in: the BI platform's DimensionGroupValueBean, with only the members the plug-in calls.
 */
public abstract class DimensionGroupValueBean {
}
