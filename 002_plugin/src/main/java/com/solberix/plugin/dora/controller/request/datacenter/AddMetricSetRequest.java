/*
 * Request body for adding metric sets under a parent node and scope, accepting entries under
 * either of two list names.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import java.util.List;

import lombok.Data;

@Data
public class AddMetricSetRequest {

    private List<MetricSetEntry> entries;
    private List<MetricSetEntry> metricSets;
    private String parentId;
    private String scope;

    /**
     * An empty but non-null entries list still wins; metricSets is used only when entries is null,
     * and null comes back if both are.
     */
    public List<MetricSetEntry> resolveEntries() {
        return entries != null ? entries : metricSets;
    }

    @Data
    public static class MetricSetEntry {
        private String metricSetId;
        private String metricSetName;
    }
}
