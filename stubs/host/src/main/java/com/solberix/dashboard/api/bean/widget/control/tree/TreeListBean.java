package com.solberix.dashboard.api.bean.widget.control.tree;

/**
 * Host stand-in: the BI platform's TreeListBean, with only the members the plug-in calls.
 */
public class TreeListBean {
}
