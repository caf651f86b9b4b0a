/*
 * Delivery result of a send. fromString trims and ignores case, and yields null rather than
 * NOT_SENT for null, blank or unknown input.
 */
package com.solberix.plugin.dora.agent.bean.enums;

public enum SendStatus {
    SUCCESS,
    FAILURE,
    NOT_SENT;

    public static SendStatus fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return SendStatus.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
