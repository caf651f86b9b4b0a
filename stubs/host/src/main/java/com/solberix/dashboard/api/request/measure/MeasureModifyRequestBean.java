package com.solberix.dashboard.api.request.measure;

/**
 * Host stand-in: the BI platform's MeasureModifyRequestBean, with only the members the plug-in calls.
 */
public class MeasureModifyRequestBean {
}
