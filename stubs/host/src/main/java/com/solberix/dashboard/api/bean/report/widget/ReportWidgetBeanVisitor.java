package com.solberix.dashboard.api.bean.report.widget;

/**
 * Host stand-in: the BI platform's ReportWidgetBeanVisitor, with only the members the plug-in calls.
 */
public class ReportWidgetBeanVisitor<T> {

    public T visit(ReportDataWidgetBean reportDataWidgetBean) {
        return null;
    }

    public T visit(ReportInnerWidgetBean reportInnerWidgetBean) {
        return null;
    }
}
