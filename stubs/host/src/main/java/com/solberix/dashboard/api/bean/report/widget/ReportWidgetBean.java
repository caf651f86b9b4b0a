package com.solberix.dashboard.api.bean.report.widget;

import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Host stand-in: the BI platform's ReportWidgetBean, with only the members the plug-in calls.
 * Its JSON names its class, so it reads back to that class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class ReportWidgetBean {

    /**
     * Hands this widget to the visitor's visit overload for its class.
     */
    public abstract <T> T accept(ReportWidgetBeanVisitor<T> visitor);
}
