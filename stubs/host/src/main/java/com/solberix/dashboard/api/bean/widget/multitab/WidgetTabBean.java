package com.solberix.dashboard.api.bean.widget.multitab;

import java.util.Map;

/**
 * Host stand-in: the BI platform's WidgetTabBean, with only the members the plug-in calls.
 */
public class WidgetTabBean {
    private String showName;

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    private Map<String, Object> widgets;

    public Map<String, Object> getWidgets() {
        return widgets;
    }

    public void setWidgets(Map<String, Object> widgets) {
        this.widgets = widgets;
    }
}
