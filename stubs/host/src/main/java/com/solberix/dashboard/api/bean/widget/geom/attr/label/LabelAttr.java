package com.solberix.dashboard.api.bean.widget.geom.attr.label;

/**
 * Host stand-in: the BI platform's LabelAttr, with only the members the plug-in calls.
 */
public class LabelAttr {
}
