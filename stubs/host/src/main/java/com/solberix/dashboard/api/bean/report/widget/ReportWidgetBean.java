package com.solberix.dashboard.api.bean.report.widget;

/**
 * Host stand-in: the BI platform's ReportWidgetBean, with only the members the plug-in calls.
 */
public abstract class ReportWidgetBean {

    /**
     * Hands this widget to the visitor's visit overload for its class.
     */
    public abstract <T> T accept(ReportWidgetBeanVisitor<T> visitor);
}
