package com.solberix.dashboard.api.bean.widget.dimension.group.target;

import com.solberix.dashboard.api.bean.widget.dimension.group.AbstractDimensionGroupBean;

/**
 * Host stand-in: the BI platform's TargetNameAutoGroupBean, with only the members the plug-in calls.
 */
public class TargetNameAutoGroupBean extends AbstractDimensionGroupBean {
}
