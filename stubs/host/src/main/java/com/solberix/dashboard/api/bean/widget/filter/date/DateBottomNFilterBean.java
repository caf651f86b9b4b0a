package com.solberix.dashboard.api.bean.widget.filter.date;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's DateBottomNFilterBean, with only the members the plug-in calls.
 */
public class DateBottomNFilterBean extends SingleFilterBean<String> {
}
