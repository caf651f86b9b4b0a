package com.solberix.foundation.api.bean.filter.string;

/**
 * Host stand-in: the BI platform's StringContainFilterBean, with only the members the plug-in calls.
 */
public class StringContainFilterBean {
}
