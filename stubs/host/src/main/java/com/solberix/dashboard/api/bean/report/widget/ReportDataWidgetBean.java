package com.solberix.dashboard.api.bean.report.widget;

import com.solberix.dashboard.api.bean.widget.style.Bounds;

/**
 * Host stand-in: the BI platform's ReportDataWidgetBean, with only the members the plug-in calls.
 */
public class ReportDataWidgetBean extends ReportWidgetBean {
    private String realWidgetId;

    public String getRealWidgetId() {
        return realWidgetId;
    }

    public void setRealWidgetId(String realWidgetId) {
        this.realWidgetId = realWidgetId;
    }

    @Override
    public <T> T accept(ReportWidgetBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private Bounds bounds;

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    private long addTime;

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }
}
