package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's TooltipConfig, with only the members the plug-in calls.
 */
public class TooltipConfig {
    private RichText rich;

    public RichText getRich() {
        return rich;
    }

    public void setRich(RichText rich) {
        this.rich = rich;
    }
}
