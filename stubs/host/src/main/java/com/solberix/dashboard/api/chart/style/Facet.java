package com.solberix.dashboard.api.chart.style;

import java.util.Map;

/**
 * Host stand-in: the BI platform's chart Facet, with only the members the plug-in reaches.
 */
public class Facet {
    private Map<String, DimensionDef> defs;

    public Map<String, DimensionDef> getDefs() {
        return defs;
    }

    public void setDefs(Map<String, DimensionDef> defs) {
        this.defs = defs;
    }
    private boolean fit;

    public boolean isFit() {
        return fit;
    }

    public void setFit(boolean fit) {
        this.fit = fit;
    }
}
