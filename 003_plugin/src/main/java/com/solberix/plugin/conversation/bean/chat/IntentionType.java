/*
 * Lists the intent categories a classification can return, each bound to a lowercase wire string
 * that Jackson uses for both writing and reading.
 */
package com.solberix.plugin.conversation.bean.chat;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum IntentionType {
    NORMAL_QUERY("normal_query"),
    KEY_DRIVER_ANALYSIS("key_driver_analysis"),
    MULTI_QUERY("multi_query"),
    DEPENDENT_QUERY("dependent_query"),
    FORECAST("forecast"),
    REJECTION("rejection");

    private final String value;

    IntentionType(String value) {
        this.value = value;
    }

    /**
     * Jackson writes a constant as this string, so FORECAST becomes "forecast".
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * A linear scan looks for an exact, case-sensitive match. "Forecast" or null matches nothing
     * and throws, so JSON with an unrecognized type fails to deserialize.
     */
    @JsonCreator
    public static IntentionType fromValue(String value) {
        for (IntentionType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown intention type: " + value);
    }
}
