package com.solberix.dashboard.api.bean.widget.dimension.sort;

/**
 * Host stand-in: the BI platform's DimensionTargetSortBean, with only the members the plug-in calls.
 */
public class DimensionTargetSortBean extends AbstractDimensionSortBean {
}
