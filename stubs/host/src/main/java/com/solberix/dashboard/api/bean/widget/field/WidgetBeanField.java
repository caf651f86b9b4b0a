package com.solberix.dashboard.api.bean.widget.field;

/**
 * Host stand-in: the BI platform's WidgetBeanField, with only the members the plug-in calls.
 */
public class WidgetBeanField {
}
