package com.solberix.dashboard.api.bean.widget.dimension.group;

/**
 * Host stand-in: the BI platform's TypeGroupBean, with only the members the plug-in calls.
 */
public class TypeGroupBean extends AbstractDimensionGroupBean {
}
