package com.solberix.burger.api.bean.configuration.table.field;

/**
 * Host stand-in: the BI platform's BusinessFieldBean, with only the members the plug-in calls.
 */
public class BusinessFieldBean {
}
