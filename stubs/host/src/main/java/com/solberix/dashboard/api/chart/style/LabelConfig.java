package com.solberix.dashboard.api.chart.style;

/**
 * Host stand-in: the BI platform's chart LabelConfig, with only the members the plug-in reaches.
 */
public class LabelConfig {
    private RichText rich;

    public RichText getRich() {
        return rich;
    }

    public void setRich(RichText rich) {
        this.rich = rich;
    }
}
