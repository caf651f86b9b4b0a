package com.solberix.dashboard.api.bean.widget.filter.date;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.date.DateRangeValueBean;

/**
 * Host stand-in: the BI platform's DateBelongFilterBean, with only the members the plug-in calls.
 */
public class DateBelongFilterBean extends SingleFilterBean<DateRangeValueBean> {
}
