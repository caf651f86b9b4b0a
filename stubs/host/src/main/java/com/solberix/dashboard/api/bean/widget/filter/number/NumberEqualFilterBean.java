package com.solberix.dashboard.api.bean.widget.filter.number;

/**
 * Host stand-in: the BI platform's NumberEqualFilterBean, with only the members the plug-in calls.
 */
public class NumberEqualFilterBean extends AbstractNumberFilterBean<String> {
}
