package com.solberix.dashboard.api.bean.widget.control;

/**
 * Host stand-in: the BI platform's ControlRangeBean, with only the members the plug-in calls.
 */
public class ControlRangeBean {
}
