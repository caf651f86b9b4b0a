package com.solberix.dashboard.api.bean.widget.setting.table;

/**
 * Host stand-in: the BI platform's ViewAttrSettingBean, with only the members the plug-in calls.
 */
public class ViewAttrSettingBean {
}
