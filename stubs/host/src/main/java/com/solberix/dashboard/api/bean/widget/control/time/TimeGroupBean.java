package com.solberix.dashboard.api.bean.widget.control.time;

/**
 * Host stand-in: the BI platform's TimeGroupBean, with only the members the plug-in calls.
 */
public class TimeGroupBean {
}
