package com.solberix.dashboard.api.bean.widget.filter.string;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's StringNoBeginWithFilterBean, with only the members the plug-in calls.
 */
public class StringNoBeginWithFilterBean extends SingleFilterBean<String> {
}
