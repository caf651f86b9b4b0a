package com.solberix.dashboard.api.bean.widget.filter;

/**
 * Host stand-in: the BI platform's AbstractFilterBean, with only the members the plug-in calls.
 */
public class AbstractFilterBean<T> {
}
