package com.solberix.dashboard.api.request.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;

/**
 * Host stand-in: the BI platform's WidgetAddRequestBean, with only the members the plug-in calls.
 */
public class WidgetAddRequestBean {
    private WidgetBean widgetBean;

    public WidgetBean getWidgetBean() {
        return widgetBean;
    }

    public void setWidgetBean(WidgetBean widgetBean) {
        this.widgetBean = widgetBean;
    }

    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
