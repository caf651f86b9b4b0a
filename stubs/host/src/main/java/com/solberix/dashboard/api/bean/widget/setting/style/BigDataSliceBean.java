package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's BigDataSliceBean, with only the members the plug-in calls.
 */
public class BigDataSliceBean {
    private String widgetId;

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }
}
