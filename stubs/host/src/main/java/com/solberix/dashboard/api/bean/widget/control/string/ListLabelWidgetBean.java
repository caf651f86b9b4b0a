package com.solberix.dashboard.api.bean.widget.control.string;

/**
 * Host stand-in: the BI platform's ListLabelWidgetBean, with only the members the plug-in calls.
 */
public class ListLabelWidgetBean {
}
