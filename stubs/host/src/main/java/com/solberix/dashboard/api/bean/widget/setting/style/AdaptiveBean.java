package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's AdaptiveBean, with only the members the plug-in calls.
 */
public class AdaptiveBean {
}
