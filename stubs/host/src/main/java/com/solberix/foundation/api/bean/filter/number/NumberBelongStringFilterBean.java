package com.solberix.foundation.api.bean.filter.number;

/**
 * Host stand-in: the BI platform's NumberBelongStringFilterBean, with only the members the plug-in calls.
 */
public class NumberBelongStringFilterBean {
}
