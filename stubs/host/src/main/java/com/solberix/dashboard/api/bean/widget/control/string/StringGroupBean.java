package com.solberix.dashboard.api.bean.widget.control.string;

/**
 * Host stand-in: the BI platform's StringGroupBean, with only the members the plug-in calls.
 */
public class StringGroupBean {
}
