package com.solberix.dashboard.api.bean.widget.dimension.group.number;

import com.solberix.dashboard.api.bean.widget.dimension.group.AbstractDimensionGroupBean;

/**
 * Host stand-in: the BI platform's NumberIntervalGroupBean, with only the members the plug-in calls.
 */
public class NumberIntervalGroupBean extends AbstractDimensionGroupBean {
}
