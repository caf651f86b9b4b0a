package com.solberix.dashboard.api.bean.widget.filter.string;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.string.StringBelongFilterValueBean;

/**
 * Host stand-in: the BI platform's StringBelongFilterBean, with only the members the plug-in calls.
 */
public class StringBelongFilterBean extends SingleFilterBean<StringBelongFilterValueBean> {
}
