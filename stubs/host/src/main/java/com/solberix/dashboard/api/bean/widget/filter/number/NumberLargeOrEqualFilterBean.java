package com.solberix.dashboard.api.bean.widget.filter.number;

import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberSelectedFilterValueBean;

/**
 * Host stand-in: the BI platform's NumberLargeOrEqualFilterBean, with only the members the plug-in calls.
 */
public class NumberLargeOrEqualFilterBean extends AbstractNumberFilterBean<NumberSelectedFilterValueBean> {
}
