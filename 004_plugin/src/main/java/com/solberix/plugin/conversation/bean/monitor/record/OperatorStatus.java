/*
 * Three processing states: not yet handled, optimized, or ignored.
 */
package com.solberix.plugin.conversation.bean.monitor.record;

public enum OperatorStatus {
    UNPROCESSED,
    OPTIMIZED,
    IGNORED
}
