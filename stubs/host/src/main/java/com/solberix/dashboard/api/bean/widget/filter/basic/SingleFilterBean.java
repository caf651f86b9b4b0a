package com.solberix.dashboard.api.bean.widget.filter.basic;

import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;

/**
 * Host stand-in: the BI platform's SingleFilterBean, with only the members the plug-in calls.
 */
public abstract class SingleFilterBean<T> extends AbstractFilterBean<T> {
}
