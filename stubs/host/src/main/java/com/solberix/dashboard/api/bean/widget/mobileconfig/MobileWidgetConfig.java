package com.solberix.dashboard.api.bean.widget.mobileconfig;

import java.util.List;

/**
 * Host stand-in: the BI platform's MobileWidgetConfig, with only the members the plug-in calls.
 */
public class MobileWidgetConfig {
    private List<Object> sequence;

    public List<Object> getSequence() {
        return sequence;
    }
}
