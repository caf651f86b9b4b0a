package com.solberix.dashboard.api.bean.doc.content.item;

import com.solberix.dashboard.api.bean.doc.content.DocContentBean;

/**
 * Host stand-in: the BI platform's Divider, with only the members the plug-in calls.
 */
public class Divider extends DocContentBean {
}
