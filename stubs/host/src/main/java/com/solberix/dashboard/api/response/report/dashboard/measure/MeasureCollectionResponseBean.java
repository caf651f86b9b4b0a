package com.solberix.dashboard.api.response.report.dashboard.measure;

/**
 * Host stand-in: the BI platform's MeasureCollectionResponseBean, with only the members the plug-in calls.
 */
public class MeasureCollectionResponseBean {
}
