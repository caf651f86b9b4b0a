package com.solberix.dashboard.api.bean.widget.filter.number;

/**
 * Host stand-in: the BI platform's NumberBottomNFilterBean, with only the members the plug-in calls.
 */
public class NumberBottomNFilterBean extends AbstractNumberFilterBean<String> {
}
