package com.solberix.dashboard.api.chart.grammar.geom;

import com.solberix.dashboard.api.chart.style.RichText;

/**
 * Host stand-in: the BI platform's Text, with only the members the plug-in calls.
 */
public class Text extends Geom {
    private RichText rich;

    public RichText getRich() {
        return rich;
    }

    public void setRich(RichText rich) {
        this.rich = rich;
    }
}
