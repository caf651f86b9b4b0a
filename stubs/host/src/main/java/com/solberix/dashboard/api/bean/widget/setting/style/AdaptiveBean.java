package com.solberix.dashboard.api.bean.widget.setting.style;

/**
 * Host stand-in: the BI platform's AdaptiveBean, with only the members the plug-in calls.
 */
public class AdaptiveBean {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
