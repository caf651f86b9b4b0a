package com.solberix.dashboard.api.bean.widget.filter.number;

import com.solberix.dashboard.api.bean.widget.filter.value.number.NumberValue;

/**
 * Host stand-in: the BI platform's NumberBelongFilterBean, with only the members the plug-in calls.
 */
public class NumberBelongFilterBean extends AbstractNumberFilterBean<NumberValue> {
}
