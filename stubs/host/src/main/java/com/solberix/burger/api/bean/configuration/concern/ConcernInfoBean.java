package com.solberix.burger.api.bean.configuration.concern;

/**
 * Host stand-in: the BI platform's ConcernInfoBean, with only the members the plug-in calls.
 */
public class ConcernInfoBean {
}
