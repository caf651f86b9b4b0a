package com.solberix.common.api.structure.dashboard.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
/**
 * Host stand-in: the BI platform's WidgetConfig, with only the members the plug-in calls.
 */
public class WidgetConfig {
    private String widgetId;

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    private WidgetBean config;

    public WidgetBean getConfig() {
        return config;
    }

    public void setConfig(WidgetBean config) {
        this.config = config;
    }
}
