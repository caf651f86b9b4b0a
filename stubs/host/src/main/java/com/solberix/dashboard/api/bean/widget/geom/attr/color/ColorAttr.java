package com.solberix.dashboard.api.bean.widget.geom.attr.color;

/**
 * Host stand-in: the BI platform's ColorAttr, with only the members the plug-in calls.
 */
public class ColorAttr {
}
