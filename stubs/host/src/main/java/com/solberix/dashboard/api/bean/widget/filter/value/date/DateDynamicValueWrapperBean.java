package com.solberix.dashboard.api.bean.widget.filter.value.date;

/**
 * Host stand-in: the BI platform's DateDynamicValueWrapperBean, with only the members the plug-in calls.
 */
public class DateDynamicValueWrapperBean extends DateValueWrapperBean<DateDynamicValueBean> {
}
