/*
 * Kinds of node, from DIRECTORY to CSV, declared as plain constants without a parser.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum NodeType {
    DIRECTORY,
    SUBJECT,
    DASHBOARD,
    METRIC_DIMENSION,
    EXCEL,
    CSV
}
