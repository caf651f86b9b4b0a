package com.solberix.dashboard.api.bean.doc.widget;

/**
 * Host stand-in: the BI platform's DocWidgetBean, with only the members the plug-in calls.
 */
public class DocWidgetBean {
}
