package com.solberix.dashboard.api.bean.widget.geom.attr.size;

/**
 * Host stand-in: the BI platform's PieSizeAttr, with only the members the plug-in calls.
 */
public class PieSizeAttr {
}
