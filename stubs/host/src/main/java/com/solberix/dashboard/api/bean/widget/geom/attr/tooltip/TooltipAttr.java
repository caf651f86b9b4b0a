package com.solberix.dashboard.api.bean.widget.geom.attr.tooltip;

/**
 * Host stand-in: the BI platform's TooltipAttr, with only the members the plug-in calls.
 */
public class TooltipAttr {
    private String forecastKey;

    public String getForecastKey() {
        return forecastKey;
    }

    public void setForecastKey(String forecastKey) {
        this.forecastKey = forecastKey;
    }
}
