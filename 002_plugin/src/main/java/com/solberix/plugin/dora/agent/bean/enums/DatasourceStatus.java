package com.solberix.plugin.dora.agent.bean.enums;

/**
 * Lifecycle state of a data source.
 */
public enum DatasourceStatus {
    ACTIVE
}
