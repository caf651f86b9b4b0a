package com.solberix.dashboard.api.bean.widget.field.measure;

/**
 * Host stand-in: the BI platform's BIBusinessModelMeasureBean, with only the members the plug-in calls.
 */
public class BIBusinessModelMeasureBean extends MeasureBean {
}
