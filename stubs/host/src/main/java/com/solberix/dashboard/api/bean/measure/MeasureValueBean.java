package com.solberix.dashboard.api.bean.measure;

/**
 * Host stand-in: the BI platform's MeasureValueBean, with only the members the plug-in calls.
 */
public class MeasureValueBean {
}
