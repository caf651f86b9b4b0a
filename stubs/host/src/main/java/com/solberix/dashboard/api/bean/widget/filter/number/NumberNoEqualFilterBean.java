package com.solberix.dashboard.api.bean.widget.filter.number;

/**
 * Host stand-in: the BI platform's NumberNoEqualFilterBean, with only the members the plug-in calls.
 */
public class NumberNoEqualFilterBean extends AbstractNumberFilterBean<String> {
}
