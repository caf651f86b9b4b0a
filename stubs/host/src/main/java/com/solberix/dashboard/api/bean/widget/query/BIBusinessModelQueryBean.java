package com.solberix.dashboard.api.bean.widget.query;

/**
 * Host stand-in: the BI platform's BIBusinessModelQueryBean, with only the members the plug-in calls.
 */
public class BIBusinessModelQueryBean {
}
