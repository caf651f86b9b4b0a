package com.solberix.dashboard.api.structure.result.preview.table;

import com.solberix.dashboard.api.chart.chart.VanChart;
import java.util.Map;

/**
 * Host stand-in: the BI platform's VanChartPreviewResult, with only the members the plug-in calls:
 * the chart (geoms, shared data, facets) and its domains.
 */
public class VanChartPreviewResult extends VanChart {
    private Map<String, Object[]> domains;

    public Map<String, Object[]> getDomains() {
        return domains;
    }

    public void setDomains(Map<String, Object[]> domains) {
        this.domains = domains;
    }
}
