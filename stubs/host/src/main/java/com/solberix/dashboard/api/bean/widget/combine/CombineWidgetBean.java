package com.solberix.dashboard.api.bean.widget.combine;

/**
 * Host stand-in: the BI platform's CombineWidgetBean, with only the members the plug-in calls.
 */
public class CombineWidgetBean {
}
