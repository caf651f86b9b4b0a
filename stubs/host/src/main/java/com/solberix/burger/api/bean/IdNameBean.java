package com.solberix.burger.api.bean;

/**
 * Host stand-in: the BI platform's IdNameBean, with only the members the plug-in calls.
 */
public class IdNameBean {
}
