package com.solberix.dashboard.api.bean.widget.filter.value.number;

/**
 * Host stand-in: the BI platform's NumberValue, with only the members the plug-in calls.
 */
public class NumberValue {
}
