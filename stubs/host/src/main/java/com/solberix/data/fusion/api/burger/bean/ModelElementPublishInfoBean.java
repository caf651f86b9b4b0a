package com.solberix.data.fusion.api.burger.bean;

/**
 * Host stand-in: the BI platform's ModelElementPublishInfoBean, with only the members the plug-in calls.
 */
public class ModelElementPublishInfoBean {
}
