/*
 * Outcome of one execution step. fromString trims and ignores case, and gives null for null, blank
 * or unrecognised text; for example "skipped " gives SKIPPED.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum ExecutionStepStatus {
    SUCCESS,
    FAILURE,
    CONDITION_NOT_MET,
    SKIPPED,
    DESCRIPTION_NOT_CLEAR;

    public static ExecutionStepStatus fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return ExecutionStepStatus.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
