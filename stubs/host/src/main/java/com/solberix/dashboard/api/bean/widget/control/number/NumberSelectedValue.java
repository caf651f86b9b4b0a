package com.solberix.dashboard.api.bean.widget.control.number;

/**
 * Host stand-in: the BI platform's NumberSelectedValue, with only the members the plug-in calls.
 */
public class NumberSelectedValue {
}
