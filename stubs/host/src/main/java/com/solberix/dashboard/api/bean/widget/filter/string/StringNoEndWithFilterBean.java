package com.solberix.dashboard.api.bean.widget.filter.string;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's StringNoEndWithFilterBean, with only the members the plug-in calls.
 */
public class StringNoEndWithFilterBean extends SingleFilterBean<String> {
}
