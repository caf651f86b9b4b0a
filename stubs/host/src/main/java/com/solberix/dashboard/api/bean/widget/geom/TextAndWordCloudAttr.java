package com.solberix.dashboard.api.bean.widget.geom;

/**
 * Host stand-in: the BI platform's TextAndWordCloudAttr, with only the members the plug-in calls.
 */
public class TextAndWordCloudAttr {
}
