package com.solberix.dashboard.api.bean.doc.attr;

/**
 * Host stand-in: the BI platform's HeadingAttr, with only the members the plug-in calls.
 */
public class HeadingAttr {
}
