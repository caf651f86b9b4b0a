package com.solberix.dashboard.api.chart.chart;

import com.solberix.dashboard.api.chart.style.Facet;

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
    private Shared shared = new Shared();
    private Facet facetX = new Facet();
    private Facet facetY = new Facet();

    public Shared getShared() {
        return shared;
    }

    public Facet getFacetX() {
        return facetX;
    }

    public Facet getFacetY() {
        return facetY;
    }
}
