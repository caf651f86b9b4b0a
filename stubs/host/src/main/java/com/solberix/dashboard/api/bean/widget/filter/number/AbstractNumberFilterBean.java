package com.solberix.dashboard.api.bean.widget.filter.number;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;

/**
 * Host stand-in: the BI platform's AbstractNumberFilterBean, with only the members the plug-in calls.
 */
public abstract class AbstractNumberFilterBean<T> extends SingleFilterBean<T> {
}
