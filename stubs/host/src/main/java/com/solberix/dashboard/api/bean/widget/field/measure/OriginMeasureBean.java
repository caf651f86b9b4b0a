package com.solberix.dashboard.api.bean.widget.field.measure;

/**
 * Host stand-in: the BI platform's OriginMeasureBean, with only the members the plug-in calls.
 */
public class OriginMeasureBean extends AbstractMeasureBean {
}
