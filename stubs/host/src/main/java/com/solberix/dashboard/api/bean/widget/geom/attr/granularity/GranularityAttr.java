package com.solberix.dashboard.api.bean.widget.geom.attr.granularity;

/**
 * Host stand-in: the BI platform's GranularityAttr, with only the members the plug-in calls.
 */
public class GranularityAttr {
}
