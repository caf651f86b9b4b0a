package com.solberix.dashboard.api.widget;

import com.solberix.dashboard.api.bean.widget.WidgetSourceBean;

/**
 * Host stand-in: the BI platform's FineWidget, with only the members the plug-in calls.
 */
public class FineWidget {

    private final WidgetSourceBean widgetSource;

    public FineWidget(WidgetSourceBean widgetSource) {
        this.widgetSource = widgetSource;
    }

    public WidgetSourceBean getWidgetSource() {
        return widgetSource;
    }
}
