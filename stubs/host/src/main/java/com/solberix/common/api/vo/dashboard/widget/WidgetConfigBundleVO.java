package com.solberix.common.api.vo.dashboard.widget;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
/**
 * Host stand-in: the BI platform's WidgetConfigBundleVO, with only the members the plug-in calls.
 */
public class WidgetConfigBundleVO {
    private final WidgetBean config;

    public WidgetConfigBundleVO(WidgetBean config) {
        this.config = config;
    }

    public WidgetBean getConfig() {
        return config;
    }
}
