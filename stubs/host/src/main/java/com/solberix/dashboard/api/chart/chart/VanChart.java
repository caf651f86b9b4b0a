package com.solberix.dashboard.api.chart.chart;

import com.solberix.dashboard.api.chart.style.Facet;

import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;

import com.solberix.dashboard.api.chart.grammar.geom.Geom;

/**
 * Host stand-in: the BI platform's VanChart, with only the members the plug-in calls. A chart
 * widget's preview result is one (see VanChartPreviewResult).
 */
public class VanChart extends BIPreviewResult {
    private Geom[] geoms;

    public Geom[] getGeoms() {
        return geoms;
    }

    public void setGeoms(Geom[] geoms) {
        this.geoms = geoms;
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
