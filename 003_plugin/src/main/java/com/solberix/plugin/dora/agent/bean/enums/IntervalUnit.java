/*
 * Time unit for an interval. fromString trims and ignores case, and returns null for null, blank
 * or unknown values such as "DAY".
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum IntervalUnit {
    MINUTE,
    HOUR;

    public static IntervalUnit fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return IntervalUnit.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
