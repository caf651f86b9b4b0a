package com.solberix.dashboard.api.bean.widget.control.number;

/**
 * Host stand-in: the BI platform's SingleSliderWidgetBean, with only the members the plug-in calls.
 */
public class SingleSliderWidgetBean {
}
