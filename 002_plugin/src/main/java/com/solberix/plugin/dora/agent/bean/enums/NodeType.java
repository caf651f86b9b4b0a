/*
 * Enumerates seven node kinds as plain constants with no behaviour.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum NodeType {
    DIRECTORY,
    SUBJECT,
    DASHBOARD,
    METRIC_SET,
    EXCEL,
    CSV,
    BI_CATALOG_TABLE
}
