package com.solberix.dashboard.api.bean.widget.table;

/**
 * Host stand-in: the BI platform's CrossTableBean, with only the members the plug-in calls.
 */
public class CrossTableBean {
}
