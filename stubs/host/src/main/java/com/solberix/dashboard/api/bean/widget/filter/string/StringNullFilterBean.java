package com.solberix.dashboard.api.bean.widget.filter.string;

/**
 * Host stand-in: the BI platform's StringNullFilterBean, with only the members the plug-in calls.
 */
public class StringNullFilterBean {
}
