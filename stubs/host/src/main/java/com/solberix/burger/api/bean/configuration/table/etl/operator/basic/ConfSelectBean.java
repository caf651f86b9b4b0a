package com.solberix.burger.api.bean.configuration.table.etl.operator.basic;

/**
 * Host stand-in: the BI platform's ConfSelectBean, with only the members the plug-in calls.
 */
public class ConfSelectBean {
}
