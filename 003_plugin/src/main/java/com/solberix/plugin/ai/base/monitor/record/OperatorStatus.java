/*
 * Enum of three operator status constants, with no fields or behavior.
 */
package com.solberix.plugin.ai.base.monitor.record;

public enum OperatorStatus {
    UNPROCESSED,
    OPTIMIZED,
    IGNORED
}
