/*
 * Status of a scheduled push execution. fromString trims and ignores case, and returns null, not
 * UNKNOWN, for null, blank or unrecognised text.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum ScheduledPushExecutionStatus {
    RUNNING,
    SUCCESS,
    FAILURE,
    CONDITION_NOT_MET,
    DESCRIPTION_NOT_CLEAR,
    SUCCESS_WITH_UNEXPECTED_RESULT,
    ABORTED,
    UNKNOWN;

    public static ScheduledPushExecutionStatus fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return ScheduledPushExecutionStatus.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
