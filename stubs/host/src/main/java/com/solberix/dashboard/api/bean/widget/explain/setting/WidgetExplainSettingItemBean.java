package com.solberix.dashboard.api.bean.widget.explain.setting;

/**
 * Host stand-in: the BI platform's WidgetExplainSettingItemBean, with only the members the plug-in calls.
 */
public class WidgetExplainSettingItemBean {
}
