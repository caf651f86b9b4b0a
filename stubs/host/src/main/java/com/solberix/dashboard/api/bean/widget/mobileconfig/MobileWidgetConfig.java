package com.solberix.dashboard.api.bean.widget.mobileconfig;

/**
 * Host stand-in: the BI platform's MobileWidgetConfig, with only the members the plug-in calls.
 */
public class MobileWidgetConfig {
}
