package com.solberix.dashboard.api.widget.helper.manager.executors.utils;

/**
 * Host stand-in: the BI platform's GroupIdParseHelper, with only the members the plug-in calls.
 */
public class GroupIdParseHelper {
}
