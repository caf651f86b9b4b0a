package com.solberix.dashboard.api.bean.report.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.style.Bounds;

/**
 * Host stand-in: the BI platform's ReportInnerWidgetBean, with only the members the plug-in calls.
 */
public class ReportInnerWidgetBean extends ReportWidgetBean {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public <T> T accept(ReportWidgetBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private WidgetBean widgetBean;

    public WidgetBean getWidgetBean() {
        return widgetBean;
    }

    public void setWidgetBean(WidgetBean widgetBean) {
        this.widgetBean = widgetBean;
    }

    private Bounds bounds;

    public Bounds getBounds() {
        return bounds;
    }

    public void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }
}
