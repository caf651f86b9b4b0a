package com.solberix.dashboard.api.bean.widget.filter.date;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's DateTopNFilterBean, with only the members the plug-in calls.
 */
public class DateTopNFilterBean extends SingleFilterBean<String> {
}
