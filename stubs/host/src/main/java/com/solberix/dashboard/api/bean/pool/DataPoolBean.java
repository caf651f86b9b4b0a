package com.solberix.dashboard.api.bean.pool;

/**
 * Host stand-in: the BI platform's DataPoolBean, with only the members the plug-in calls.
 */
public class DataPoolBean {
}
