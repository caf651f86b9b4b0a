package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

/**
 * Metric set subject building mode
 */
public enum MetricSetSubjectMode {
    /** Globally preloaded subject */
    GLOBAL_PRELOADED,
    /** Subject loaded for the current session */
    SESSION_LOADED
}
