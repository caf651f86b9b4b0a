package com.solberix.dashboard.api.bean.doc.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;

/**
 * Host stand-in: the BI platform's DocInnerWidgetBean, with only the members the plug-in calls.
 */
public class DocInnerWidgetBean extends DocWidgetBean {
    private WidgetBean widgetBean;

    public WidgetBean getWidgetBean() {
        return widgetBean;
    }

    public void setWidgetBean(WidgetBean widgetBean) {
        this.widgetBean = widgetBean;
    }
}
