package com.solberix.dashboard.api.bean.widget.filter.basic;

import com.solberix.dashboard.api.bean.widget.filter.AbstractFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.FilterBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's CombineAndFilterBean, with only the members the plug-in calls.
 */
public class CombineAndFilterBean extends AbstractFilterBean<List<FilterBean>> {
}
