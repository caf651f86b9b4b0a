package com.solberix.dashboard.api.bean.widget.filter;

/**
 * Host stand-in: the BI platform's FilterBean, with only the members the plug-in calls.
 */
public class FilterBean {
}
