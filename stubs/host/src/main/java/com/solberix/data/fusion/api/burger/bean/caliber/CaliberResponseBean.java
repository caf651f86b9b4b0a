package com.solberix.data.fusion.api.burger.bean.caliber;

/**
 * Host stand-in: the BI platform's CaliberResponseBean, with only the members the plug-in calls.
 */
public class CaliberResponseBean {
}
