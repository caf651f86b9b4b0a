package com.solberix.dashboard.api.bean.widget.control.other;

/**
 * Host stand-in: the BI platform's ImageWidgetBean, with only the members the plug-in calls.
 */
public class ImageWidgetBean {
}
