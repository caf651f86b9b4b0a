package com.solberix.dashboard.api.bean.widget.filter.value.string;

/**
 * Host stand-in: the BI platform's StringBelongFilterValueBean, with only the members the plug-in calls.
 */
public class StringBelongFilterValueBean {
}
