package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

/**
 * Thrown when the user may not read a requested metric set.
 */
public class MetricSetNoAuthorityException extends RuntimeException {

    private final String metricSetId;

    public MetricSetNoAuthorityException(String metricSetId) {
        super("No authority to metric set: " + metricSetId);
        this.metricSetId = metricSetId;
    }

    public String getMetricSetId() {
        return metricSetId;
    }
}
