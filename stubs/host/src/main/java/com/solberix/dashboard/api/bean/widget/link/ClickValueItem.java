package com.solberix.dashboard.api.bean.widget.link;

/**
 * Host stand-in: the BI platform's ClickValueItem, with only the members the plug-in calls.
 */
public class ClickValueItem {
}
