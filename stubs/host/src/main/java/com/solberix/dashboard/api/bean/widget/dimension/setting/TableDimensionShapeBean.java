package com.solberix.dashboard.api.bean.widget.dimension.setting;

/**
 * Host stand-in: the BI platform's TableDimensionShapeBean, with only the members the plug-in calls.
 */
public class TableDimensionShapeBean {
}
