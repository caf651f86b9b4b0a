/*
 * Maps each intention kind to its snake_case string value and converts a string back by exact
 * match.
 */
package com.solberix.plugin.conversation.bean.chat;

public enum IntentionType {
    NORMAL_QUERY("normal_query"),
    KEY_DRIVER_ANALYSIS("key_driver_analysis"),
    MULTI_QUERY("multi_query"),
    REJECTION("rejection"),
    SUB_QUERY_SINGLE_TURN("sub_query_single_turn"),
    SUB_QUERY_MULTI_TURN("sub_query_multi_turn");

    private final String value;

    IntentionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans all constants comparing exact, case-sensitive strings; for example "multi_query"
     * yields MULTI_QUERY, while "MULTI_QUERY" or null throws IllegalArgumentException.
     */
    public static IntentionType fromValue(String value) {
        for (IntentionType type : IntentionType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown intention type: " + value);
    }
}
