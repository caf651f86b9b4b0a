package com.solberix.dashboard.api.bean.widget.query;

/**
 * Host stand-in: the BI platform's WidgetSaveExtraInfoBean, with only the members the plug-in calls.
 */
public class WidgetSaveExtraInfoBean {
}
