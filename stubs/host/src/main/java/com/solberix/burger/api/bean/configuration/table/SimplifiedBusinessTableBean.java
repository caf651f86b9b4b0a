package com.solberix.burger.api.bean.configuration.table;

/**
 * Host stand-in: the BI platform's SimplifiedBusinessTableBean, with only the members the plug-in calls.
 */
public class SimplifiedBusinessTableBean {
}
