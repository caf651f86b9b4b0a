package com.solberix.dashboard.api.bean.widget.geom.attr.tooltip;

import java.util.List;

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
    private List<String> dimensionIds;

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }
}
