package com.solberix.dashboard.api.bean.widget.filter.number;

import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberSelectedFilterValueBean;

/**
 * Host stand-in: the BI platform's NumberSmallFilterBean, with only the members the plug-in calls.
 */
public class NumberSmallFilterBean extends AbstractNumberFilterBean<NumberSelectedFilterValueBean> {
}
