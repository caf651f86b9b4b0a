package com.solberix.dashboard.api.bean.widget.geom.attr.text;

/**
 * Host stand-in: the BI platform's TextAttr, with only the members the plug-in calls.
 */
public class TextAttr {
}
