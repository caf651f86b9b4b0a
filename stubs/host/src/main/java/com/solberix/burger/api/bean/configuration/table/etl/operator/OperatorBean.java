package com.solberix.burger.api.bean.configuration.table.etl.operator;

/**
 * Host stand-in: the BI platform's OperatorBean, with only the members the plug-in calls.
 */
public class OperatorBean {
}
