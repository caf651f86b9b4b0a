package com.solberix.dashboard.api.chart.chart;

import com.solberix.common.api.result.BIResult;

import com.solberix.dashboard.api.chart.grammar.geom.Geom;

/**
 * Host stand-in: the BI platform's VanChart, with only the members the plug-in calls.
 */
public class VanChart extends BIResult<Object> {
    private Geom[] geoms;

    public Geom[] getGeoms() {
        return geoms;
    }
}
