package com.solberix.dashboard.impl.widget;

import com.solberix.dashboard.api.bean.widget.WidgetSourceBean;
import com.solberix.widget.api.cell.WidgetEngineProvider;

/**
 * Host stand-in: the BI platform's WidgetSourceEngineUtils, with only the members the plug-in calls.
 */
public class WidgetSourceEngineUtils {

    /**
     * The engine that serves the widget source; the stand-in host has no calculation engines, so
     * there is none.
     */
    public static WidgetEngineProvider getEngineProvider(WidgetSourceBean widgetSource) {
        return null;
    }
}
