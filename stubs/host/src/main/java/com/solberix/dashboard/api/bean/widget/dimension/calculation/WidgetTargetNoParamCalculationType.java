package com.solberix.dashboard.api.bean.widget.dimension.calculation;

/**
 * Host stand-in: the BI platform's WidgetTargetNoParamCalculationType, with only the members the plug-in calls.
 */
public class WidgetTargetNoParamCalculationType {
}
