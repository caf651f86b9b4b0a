package com.solberix.dashboard.api.bean.widget.geom;

/**
 * Host stand-in: the BI platform's PieAttr, with only the members the plug-in calls.
 */
public class PieAttr {
}
