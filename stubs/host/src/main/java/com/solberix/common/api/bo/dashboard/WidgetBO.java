package com.solberix.common.api.bo.dashboard;

import com.solberix.common.api.structure.dashboard.widget.WidgetIndex;
import com.solberix.common.api.structure.dashboard.widget.WidgetConfig;
/**
 * Host stand-in: the BI platform's WidgetBO, with only the members the plug-in calls.
 */
public class WidgetBO {
    private WidgetConfig config;

    public WidgetConfig getConfig() {
        return config;
    }

    public void setConfig(WidgetConfig config) {
        this.config = config;
    }

    private WidgetIndex index;

    public WidgetIndex getIndex() {
        return index;
    }

    public void setIndex(WidgetIndex index) {
        this.index = index;
    }
}
