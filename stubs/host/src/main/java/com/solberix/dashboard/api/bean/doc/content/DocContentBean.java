package com.solberix.dashboard.api.bean.doc.content;

/**
 * Host stand-in: the BI platform's DocContentBean, with only the members the plug-in calls.
 */
public class DocContentBean {
}
