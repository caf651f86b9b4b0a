package com.solberix.foundation.api.bean.value.string;

/**
 * Host stand-in: the BI platform's StringBelongFilterValueBean, with only the members the plug-in calls.
 */
public class StringBelongFilterValueBean {
}
