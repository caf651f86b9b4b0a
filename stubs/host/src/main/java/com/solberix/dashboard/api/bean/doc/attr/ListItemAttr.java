package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's ListItemAttr, with only the members the plug-in calls.
 */
public class ListItemAttr {
}
