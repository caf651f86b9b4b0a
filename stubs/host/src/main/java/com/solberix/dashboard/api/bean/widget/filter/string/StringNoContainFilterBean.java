package com.solberix.dashboard.api.bean.widget.filter.string;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's StringNoContainFilterBean, with only the members the plug-in calls.
 */
public class StringNoContainFilterBean extends SingleFilterBean<String> {
}
