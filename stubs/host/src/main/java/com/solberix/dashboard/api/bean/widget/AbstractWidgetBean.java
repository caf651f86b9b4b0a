package com.solberix.dashboard.api.bean.widget;

/**
 * Host stand-in: the BI platform's AbstractWidgetBean, with only the members the plug-in calls.
 */
public abstract class AbstractWidgetBean extends WidgetBean {
}
