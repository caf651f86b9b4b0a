package com.solberix.dashboard.api.bean.widget.visitor;

/**
 * Host stand-in: the BI platform's AbstractWidgetBeanVisitor, with only the members the plug-in calls.
 */
public class AbstractWidgetBeanVisitor<T> {
}
