package com.solberix.dashboard.api.structure.result.preview.table;

import com.solberix.dashboard.api.chart.chart.Shared;
import com.solberix.dashboard.api.chart.grammar.geom.Geom;
import com.solberix.dashboard.api.chart.style.Facet;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import java.util.Map;

/**
 * Host stand-in: the BI platform's VanChartPreviewResult, with only the members the plug-in calls.
 */
public class VanChartPreviewResult extends BIPreviewResult {
    private Geom[] geoms;

    public Geom[] getGeoms() {
        return geoms;
    }

    public void setGeoms(Geom[] geoms) {
        this.geoms = geoms;
    }

    private Shared shared;

    public Shared getShared() {
        return shared;
    }

    public void setShared(Shared shared) {
        this.shared = shared;
    }

    private Facet facetY;

    public Facet getFacetY() {
        return facetY;
    }

    public void setFacetY(Facet facetY) {
        this.facetY = facetY;
    }

    private Map<String, Object[]> domains;

    public Map<String, Object[]> getDomains() {
        return domains;
    }

    public void setDomains(Map<String, Object[]> domains) {
        this.domains = domains;
    }
}
