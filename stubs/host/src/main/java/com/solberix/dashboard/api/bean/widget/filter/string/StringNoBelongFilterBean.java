package com.solberix.dashboard.api.bean.widget.filter.string;

/**
 * Host stand-in: the BI platform's StringNoBelongFilterBean, with only the members the plug-in calls.
 */
public class StringNoBelongFilterBean {
}
