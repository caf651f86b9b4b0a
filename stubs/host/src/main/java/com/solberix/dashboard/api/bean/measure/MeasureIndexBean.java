package com.solberix.dashboard.api.bean.measure;

/**
 * Host stand-in: the BI platform's MeasureIndexBean, with only the members the plug-in calls.
 */
public class MeasureIndexBean {
}
