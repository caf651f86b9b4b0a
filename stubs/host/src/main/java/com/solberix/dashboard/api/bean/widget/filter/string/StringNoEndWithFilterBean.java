package com.solberix.dashboard.api.bean.widget.filter.string;

/**
 * Host stand-in: the BI platform's StringNoEndWithFilterBean, with only the members the plug-in calls.
 */
public class StringNoEndWithFilterBean {
}
