package com.solberix.foundation.api.bean.filter;

/**
 * Host stand-in: the BI platform's FilterBean, with only the members the plug-in calls.
 */
public class FilterBean {
}
