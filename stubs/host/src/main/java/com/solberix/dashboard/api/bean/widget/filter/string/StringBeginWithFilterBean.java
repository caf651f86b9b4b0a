package com.solberix.dashboard.api.bean.widget.filter.string;

/**
 * Host stand-in: the BI platform's StringBeginWithFilterBean, with only the members the plug-in calls.
 */
public class StringBeginWithFilterBean {
}
