package com.solberix.foundation.api.bean.filter.date;

/**
 * Host stand-in: the BI platform's DateBelongStringFilterBean, with only the members the plug-in calls.
 */
public class DateBelongStringFilterBean {
}
