package com.solberix.dashboard.api.bean.doc.content.mark;

/**
 * Host stand-in: the BI platform's BoldMark, with only the members the plug-in calls.
 */
public class BoldMark {
}
