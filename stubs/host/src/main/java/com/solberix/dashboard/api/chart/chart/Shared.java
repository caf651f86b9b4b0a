package com.solberix.dashboard.api.chart.chart;

import com.solberix.dashboard.api.chart.data.VanDataModelProvider;

/**
 * Host stand-in: the BI platform's Shared, with only the members the plug-in calls.
 */
public class Shared {
    private VanDataModelProvider data;

    public VanDataModelProvider getData() {
        return data;
    }

    public void setData(VanDataModelProvider data) {
        this.data = data;
    }
}
