package com.solberix.utils;

import com.fr.third.fasterxml.jackson.databind.DeserializationFeature;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

/**
 * Host stand-in: the BI platform's JacksonUtils, with only the members the plug-in calls.
 */
public class JacksonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The object read from the JSON text, or null when the text cannot be read as that type.
     */
    public static <T> T fromJsonWithoutException(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The object as JSON text, or null when it cannot be written.
     */
    public static String toJsonWithoutException(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            return null;
        }
    }
}
