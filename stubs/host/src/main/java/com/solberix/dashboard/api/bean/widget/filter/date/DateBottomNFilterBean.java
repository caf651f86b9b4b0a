package com.solberix.dashboard.api.bean.widget.filter.date;

/**
 * Host stand-in: the BI platform's DateBottomNFilterBean, with only the members the plug-in calls.
 */
public class DateBottomNFilterBean {
}
