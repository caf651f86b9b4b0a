/*
 * Shares one Jackson ObjectMapper to turn beans into JSON and JSON back into beans. Failures are
 * rethrown as RuntimeException, so callers need no try block.
 */
package com.solberix.plugin.copilot;

import com.fr.third.fasterxml.jackson.core.JsonProcessingException;
import com.fr.third.fasterxml.jackson.databind.DeserializationFeature;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import org.jetbrains.annotations.NotNull;

public class CopilotUtils {
    private static final ObjectMapper MAPPER = initMapper();

    @NotNull
    private static ObjectMapper initMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // 设置忽略未知属性
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Every exception, checked or not, is wrapped, so callers see only RuntimeException.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return MAPPER.reader().readValue(json, clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String write(Object object) {
        try {
            return MAPPER.writer().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
