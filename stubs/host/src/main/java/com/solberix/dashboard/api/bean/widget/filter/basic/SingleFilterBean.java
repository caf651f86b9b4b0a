package com.solberix.dashboard.api.bean.widget.filter.basic;

/**
 * Host stand-in: the BI platform's SingleFilterBean, with only the members the plug-in calls.
 */
public class SingleFilterBean<T> {
}
