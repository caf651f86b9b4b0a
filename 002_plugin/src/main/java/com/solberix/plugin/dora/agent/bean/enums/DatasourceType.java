package com.solberix.plugin.dora.agent.bean.enums;

/**
 * Kind of data source an agent can query. Stored and passed around by {@link #name()}.
 */
public enum DatasourceType {
    ANALYSIS_SUBJECT,
    BI_CATALOG_TABLE,
    METRIC_SET,
    EXCEL,
    CSV
}
