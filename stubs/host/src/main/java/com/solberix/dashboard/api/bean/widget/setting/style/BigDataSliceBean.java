package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's BigDataSliceBean, with only the members the plug-in calls.
 */
public class BigDataSliceBean {
}
