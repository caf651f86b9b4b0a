package com.solberix.burger.api.bean.configuration.table.etl.operator.basic.field;

/**
 * Host stand-in: the BI platform's ConfSelectBeanItem, with only the members the plug-in calls.
 */
public class ConfSelectBeanItem {
}
