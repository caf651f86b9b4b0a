package com.solberix.dashboard.api.bean.widget.geom;

/**
 * Host stand-in: the BI platform's IntervalAttr, with only the members the plug-in calls.
 */
public class IntervalAttr extends GeomAttr {
}
