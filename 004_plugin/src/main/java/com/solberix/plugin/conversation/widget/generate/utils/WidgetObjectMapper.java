package com.solberix.plugin.conversation.widget.generate.utils;

import com.fr.third.fasterxml.jackson.databind.DeserializationFeature;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses the widget, report and theme templates into the BI platform's beans. One configured
 * ObjectMapper serves all calls.
 */
public class WidgetObjectMapper {
    /**
     * Unknown properties are ignored, so template keys that a bean does not hold are skipped.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private WidgetObjectMapper() {
    }

    /**
     * Every failure is rethrown wrapped in a RuntimeException.
     */
    public static <T> T readValue(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
